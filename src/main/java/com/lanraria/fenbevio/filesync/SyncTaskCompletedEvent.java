/*
 * Event raised when a sync task completes, carrying the sync name and the task.
 */
package com.lanraria.fenbevio.filesync;

import com.lanraria.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The event object for the event that is raised when a sync task is completed.
 */
public class SyncTaskCompletedEvent extends JavaScriptEventObject {
	private static final long serialVersionUID = -2165249588508842772L;
	final SyncTask task;
	final String syncName;
	
	public SyncTaskCompletedEvent(String syncName, SyncTask task) {
		super(task);
		this.task = task;
		this.syncName = syncName;
	}

	@Override
	public String getName() {
		return "SyncTaskCompleted";
	}

	@Override
	public List<Object> getParams() {
		// Parameters go in a fixed order: sync name, destination directory, then the minimum sync
		// time in epoch milliseconds.
		List<Object> result = new ArrayList<Object>(3);
		result.add(syncName);
		result.add(task.DestinationDir);
		// MinSyncTimeUtc must be set on the task before parameters are read.
		result.add(task.MinSyncTimeUtc.getMillis());
		return result;
	}

	public String getSyncName() {
		return syncName;
	}

	public SyncTask getSyncTask() {
		return task;
	}

}
