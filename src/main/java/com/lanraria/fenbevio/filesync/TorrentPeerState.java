package com.lanraria.fenbevio.filesync;

import serialization.FieldAlias;

import java.io.Serializable;

public class TorrentPeerState implements Serializable {

    private static final long serialVersionUID = 1;

    /**
     * The constructor never sets this field, so it stays null until SetFailed or a direct
     * assignment, and IsFailed is false until then.
     */
    @FieldAlias("torrentState")
    public TorrentState torrentState;

    @FieldAlias("complete")
    public boolean Complete;

    @FieldAlias("dataBytesDownloaded")
    public long DataBytesDownloaded;

    @FieldAlias("infoHash64")
    public final String InfoHash64;

    @FieldAlias("name")
    public final String Name;

    /**
     * Being transient, BitMap is not written by Java serialization and is null after
     * deserialization.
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
        return torrentState == TorrentState.Error;
    }

    /**
     * Clearing the failure always sets Downloading, whatever the state was before.
     */
    public void SetFailed(boolean isFailed) {
        torrentState = isFailed ? TorrentState.Error : TorrentState.Downloading;
    }
}
