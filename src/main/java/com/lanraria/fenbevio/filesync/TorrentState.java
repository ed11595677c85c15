package com.lanraria.fenbevio.filesync;

/**
 * Stored state of a torrent download.
 */
public enum TorrentState {
    Downloading,
    Error
}
