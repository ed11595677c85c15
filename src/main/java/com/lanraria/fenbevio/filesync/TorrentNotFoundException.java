/*
 * Checked exception whose message reports that the torrent named by argName was not found.
 */
package com.lanraria.fenbevio.filesync;

public class TorrentNotFoundException extends Exception {

    private static final long serialVersionUID = 1;

    public TorrentNotFoundException(String argName) {
        super("Torrent not found  - " + argName);
    }
}
