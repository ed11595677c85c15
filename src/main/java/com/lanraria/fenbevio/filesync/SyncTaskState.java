package com.lanraria.fenbevio.filesync;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Additional information about sync task.
 */
public class SyncTaskState implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * When was the task created.
	 */
	@SerializedName("creationTime")
	public final DateTime CreationTimeUtc;

	/**
	 * The last error the sync task had.
	 */
	@SerializedName("lastError")
	public SyncErrors LastError;

	/**
	 * If the synchronization failed, this will have additional information
	 * about the error.
	 */
	@SerializedName("lastErrorText")
	public String LastErrorText;

	/**
	 * When was the current step entered.
	 */
	@SerializedName("lastStepChangeTime")
	public DateTime LastStepChangeTimeUtc;

	/**
	 * The current stage of the task.
	 */
	@SerializedName("stage")
	public SyncStage Stage;

	/**
	 * The torrent info hash.
	 */
	@SerializedName("torrentInfoHash64")
	public final String TorrentInfoHash64;

	/**
	 * Create the task state in the given stage.
	 */
	public SyncTaskState(final String torrentInfoHash64, final DateTime creationTimeUtc, 
			final SyncStage stage, final DateTime lastStepChangeTimeUtc) {
		super();
		// Hash and creation time are final and stay fixed for the life of the state.
		this.TorrentInfoHash64 = torrentInfoHash64;
		this.CreationTimeUtc = creationTimeUtc;
		this.Stage = stage;
		this.LastStepChangeTimeUtc = lastStepChangeTimeUtc;
	}

	/**
	 * Is the task in a failed state.
	 */
	public boolean HasError() {
		// LastError starts as null, which also counts as an error until it is set to
		// SyncErrors.None.
		return this.LastError != SyncErrors.None;
	}

	/**
	 * Does the synchronizer consider the task to be synchronized.
	 */
	public boolean IsSynchronized() {
		// Only the Synchronized stage counts; Downloading and every other stage do not.
		return this.Stage == SyncStage.Synchronized;
	}
}
