package com.lanraria.fenbevio.filesync;

import H0.c_2;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * A synchronization task in the task controller.
 */
public class SyncTask implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String DefaultDestinationDirDisplayString = "$(LanraRiaData)/FenbeVio/Sync";

	/**
	 * Same text as the display string; the $(...) placeholder is stored literally.
	 */
	public static final String DefaultDestinationDir = "$(LanraRiaData)/FenbeVio/Sync";

	/**
	 * The destination to download files to.
	 */
	@c_2("destinationDir")
	public String DestinationDir;

	/**
	 * The last minSyncTime that was set when the task was read from the server.
	 */
	@c_2("minSyncTime")
	public DateTime MinSyncTimeUtc;

	/**
	 * The synchronization state of the task.
	 */
	@c_2("state")
	public int State;

	/**
	 * The torrentInfoHash64 of the torrent related to the sync task.
	 */
	@c_2("torrentInfoHash64")
	public String TorrentInfoHash64;

	/**
	 * The torrent task to download
	 */
	@c_2("torrentTask")
	public TorrentTask TorrentTask;

	/**
	 * Gets the sync task State as type SyncState
	 */
	public SyncState getState() {
		// Returns null when State holds a number with no matching SyncState.
		return SyncState.find(this.State);
	}

	/**
	 * Create a string representation of the task.
	 */
	@Override
	public String toString() {
		return "State=" + this.getState().toString() + "; Path:" + this.DestinationDir;
	}
}
