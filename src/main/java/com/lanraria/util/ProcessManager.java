package com.lanraria.util;

import android.app.ActivityManager;
import android.content.Context;

import com.lanraria.core.ShellExecutor;

import java.io.IOException;
import java.util.List;

/**
 * Kills processes for the watchdog through the app's shell service as root. Without root the
 * shell cannot start, and that failure is passed on to the caller as an IOException.
 */
public class ProcessManager {
	private final Context context;
	private final ShellExecutor shell;

	public ProcessManager(Context context) {
		this.context = context;
		this.shell = new ShellExecutor(context.getApplicationContext());
	}

	/** Returns true if the shell killed the process within its timeout. */
	public boolean killPid(int pid) throws IOException {
		ShellExecutor.ShellCommandResult result = shell.executeWithDefaultTimeout(true, "kill -9 " + pid);
		try {
			if (!result.waitForCompletion(6000)) {
				return false;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		if (result.getStartupError() != null) {
			throw new IOException("Root shell could not start", result.getStartupError());
		}
		return !result.hasError() && result.getExitCode() == 0;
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
