package com.lanraria.fenbevio.filesync;

/**
 * Downloads the files of one torrent task on its own thread and reports to its
 * ITaskDownloaderResponsibility.
 */
interface ITaskDownloader {
    void Start();

    void Stop();

    /**
     * One entry per piece, 1 when every file covering the piece is downloaded.
     */
    byte[] getBitMap();

    String getInfoHash64();

    DownloadState getState();

    TorrentTask getTask();
}
