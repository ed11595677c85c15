/*
 * Sync task states, serialized by Gson under their names, each with a fixed integer code stored in
 * SyncTask.State.
 */
package com.lanraria.fenbevio.filesync;

import com.google.gson.annotations.SerializedName;

public enum SyncState {
	@SerializedName("Running")
	Running(0),
	@SerializedName("Stopped")
	Stopped(1),
	@SerializedName("Paused")
	Paused(2),
	@SerializedName("Preparing")
	Preparing(3);

	private final int value;

	private SyncState(final int value) {
		this.value = value;
	}

	/**
	 * Linear scan; an unknown code such as 7 returns null.
	 */
	public static SyncState find(final int value) {
		for (final SyncState state: SyncState.values()) {
			if (state.value == value) {
				return state;
			}
		}
		return null;
	}

	public int toInteger() {
		return this.value;
	}
}
