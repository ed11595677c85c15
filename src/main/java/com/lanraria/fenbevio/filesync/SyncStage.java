package com.lanraria.fenbevio.filesync;

/**
 * Steps of a sync task: download, hand to the downloader, wait for the sync time, copy, done.
 */
public enum SyncStage {
    Downloading,
    AddToTorrent,
    WaitForAppointment,
    Synchronizing,
    Synchronized
}
