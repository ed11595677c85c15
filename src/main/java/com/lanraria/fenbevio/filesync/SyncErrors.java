package com.lanraria.fenbevio.filesync;

/**
 * The last error of a sync task.
 */
public enum SyncErrors {
    None,
    ServiceNotAvailable,
    AddToTorrentFailed,
    FirewallOrNatNotOpen,
    NotEnoughDiskSpace,
    TorrentStopped,
    CopyFailed,
    TorrentStartStopFailed
}
