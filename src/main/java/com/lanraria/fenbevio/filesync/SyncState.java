package com.lanraria.fenbevio.filesync;

import H0.c_2;

public enum SyncState {
	@c_2("Running")
	Running(0),
	@c_2("Stopped")
	Stopped(1),
	@c_2("Paused")
	Paused(2),
	@c_2("Preparing")
	Preparing(3);

	private final int value;

	private SyncState(final int value) {
		this.value = value;
	}

	/**
	 * Maps a stored integer back to a state; returns null for a number with no state.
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
