package com.lanraria.util;

import android.app.ActivityManager;
import android.content.Context;

import com.lanraria.online.shared.updater.RootShell;

import java.io.IOException;
import java.util.List;

/**
 * Kills processes for the watchdog. Other apps' processes can only be killed through the root
 * shell: without root, starting su throws an IOException, which is passed on to the caller.
 */
public class ProcessManager {
	private final Context context;

	public ProcessManager(Context context) {
		this.context = context;
	}

	/** Returns true if the shell killed the process. */
	public boolean killPid(int pid) throws IOException {
		try {
			return RootShell.execute("kill -9 " + pid).getExitCode() == 0;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** Kills every running process whose name is the given name or one of its ":sub" processes. */
	public void killProcessesByName(String name) throws IOException {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (info.processName.equals(name) || info.processName.startsWith(name + ":")) {
				killPid(info.pid);
			}
		}
	}
}
