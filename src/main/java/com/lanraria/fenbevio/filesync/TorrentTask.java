/*
 * Carries a download task: its target directory, running flag, overwrite and sync options, and the
 * torrent with its InfoHash64, plus a copy constructor for duplicating it.
 */
package com.lanraria.fenbevio.filesync;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Class to transport the task and metadata
 */
public class TorrentTask implements Serializable {

    private static final long serialVersionUID = 1;

    @SerializedName("downloadDir")
    public String DownloadDir;

    /**
     * is this task running?
     */
    @SerializedName("isRunning")
    public boolean IsRunning;

    @SerializedName("overwrite")
    public final boolean Overwrite;

    @SerializedName("torrent")
    private final Torrent torrent;

    @SerializedName("sync")
    public final boolean Sync;

    @SerializedName("infoHash64")
    private final String infoHash64;

    public TorrentTask(TorrentTask task) {
        DownloadDir = task.DownloadDir;
        IsRunning = task.IsRunning;
        Overwrite = task.Overwrite;
        Sync = task.Sync;
        // The torrent is copied through its own copy constructor, so the new task gets its own
        // file array; a task without a torrent makes that constructor throw ArgumentNullException.
        torrent = new Torrent(task.torrent);
        infoHash64 = task.infoHash64;
    }

    public Torrent GetTorrent() {
        return torrent;
    }

    public String GetTorrentInfoHash64() {
        return infoHash64;
    }
}
