/*
 * Records one torrent's download progress, its completion flag, its InfoHash64 and its name, plus
 * a failure flag kept as a TorrentState.
 */
package com.lanraria.fenbevio.filesync;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TorrentPeerState implements Serializable {

    private static final long serialVersionUID = 1;

    @SerializedName("torrentState")
    public TorrentState torrentState;

    @SerializedName("complete")
    public boolean Complete;

    @SerializedName("dataBytesDownloaded")
    public long DataBytesDownloaded;

    @SerializedName("infoHash64")
    public final String InfoHash64;

    @SerializedName("name")
    public final String Name;

    /**
     * transient keeps BitMap out of Java serialization, and Gson skips transient fields by
     * default, so a copy restored from either form has BitMap null.
     */
    public transient byte[] BitMap;

    public TorrentPeerState(boolean complete, long dataBytesDownloaded, String infoHash64, String name, byte[] bitMap) {

        Complete = complete;
        DataBytesDownloaded = dataBytesDownloaded;
        InfoHash64 = infoHash64;
        Name = name;
        BitMap = bitMap;
    }

    public boolean IsFailed() {
        // The constructor leaves torrentState null, so a new state reports not failed;
        // SetFailed(false) sets Downloading whatever the previous state was.
        return torrentState == TorrentState.Error;
    }

    public void SetFailed(boolean isFailed) {
        torrentState = isFailed ? TorrentState.Error : TorrentState.Downloading;
    }
}
