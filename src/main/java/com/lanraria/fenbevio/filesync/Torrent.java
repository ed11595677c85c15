/*
 * Holds a torrent's name and its file list, serialized under the Gson names files and name, with a
 * copy constructor that rejects null through ArgumentNullException.
 */
package com.lanraria.fenbevio.filesync;

import com.google.gson.annotations.SerializedName;

import com.lanraria.fenbevio.ArgumentNullException;

import java.io.Serializable;

/**
 * Keeps the configuration/meta info of a torrent.
 */
public class Torrent implements Serializable {

    private static final long serialVersionUID = 1;

    @SerializedName("files")
    public TorrentFile[] Files;

    @SerializedName("name")
    public String Name;


    public Torrent(Torrent torrent) {
        if (torrent == null) {
            throw new ArgumentNullException("torrent");
        }
        // clone copies only the array, so the copy can replace or reorder entries without touching
        // the source, while both still share the same TorrentFile objects.
        Files = torrent.Files.clone();
        Name = torrent.Name;
    }
}
