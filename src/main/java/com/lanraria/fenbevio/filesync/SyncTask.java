package com.lanraria.fenbevio.filesync;

import com.google.gson.annotations.SerializedName;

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
	@SerializedName("destinationDir")
	public String DestinationDir;

	/**
	 * The last minSyncTime that was set when the task was read from the server.
	 */
	@SerializedName("minSyncTime")
	public DateTime MinSyncTimeUtc;

	/**
	 * The synchronization state of the task.
	 */
	@SerializedName("state")
	public int State;

	/**
	 * The torrentInfoHash64 of the torrent related to the sync task.
	 */
	@SerializedName("torrentInfoHash64")
	public String TorrentInfoHash64;

	/**
	 * The torrent task to download
	 */
	@SerializedName("torrentTask")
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
		return "State=" + this.getState() + "; Path:" + this.DestinationDir;
	}
}
