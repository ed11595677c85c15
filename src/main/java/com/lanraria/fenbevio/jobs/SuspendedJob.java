/*
 * Records which job is held back and when, and answers through IsTimedOut whether a user-idle
 * timeout, counted in minutes from that moment, has passed. An instance is filled one of two ways:
 * the named constructor stamps the current time and GetArguments writes name and time into the
 * arguments, while the no-argument constructor waits for SetArguments to read both back from
 * stored arguments. The timeout always comes from the UserIdleTimeout argument.
 */
package com.lanraria.fenbevio.jobs;

import strings.StringUtils;

import bolts.Task;

import java.util.Hashtable;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class SuspendedJob extends PersistentJob {

	public final static String Name = "SuspendedJob";

	private static final String JobNameArg = "_inner_job_name",
			CreationTimeUtcArg = "_creation_time_utc",
			UserIdleRequiredArg = "UserIdleRequired",
			TimeoutArg = "UserIdleTimeout";

	private DateTime creationTimeUtc = null;
	private String nameOfJobToSuspend = null;
	/**
	 * True after the no-argument constructor, so SetArguments takes name and time from the
	 * arguments; the named constructor sets it false so GetArguments writes them out instead.
	 */
	private Boolean readPropertiesFromArgs = true;

	/**
	 * True only when the flag equals "true" in any letter case and the timeout is positive; a
	 * non-numeric timeout throws NumberFormatException from UserIdleTimeoutInMin.
	 */
	public static Boolean IsUserIdleRequired(Map<String, String> args) {
		if (args == null) {
			return false;
		}
		String userIdleRequired = args.get(UserIdleRequiredArg);
		return userIdleRequired != null
				&& StringUtils.equalsIgnoreCase(userIdleRequired, "true")
				&& UserIdleTimeoutInMin(args) > 0;
	}

	/**
	 * Gives -1 when args or the key is absent, which keeps IsUserIdleRequired false.
	 */
	public static int UserIdleTimeoutInMin(Map<String, String> args) {
		if (args == null) {
			return -1;
		}
		String userIdleTimeout = args.get(TimeoutArg);
		if (userIdleTimeout != null) {
			return Integer.parseInt(userIdleTimeout);
		}
		return -1;
	}

	public SuspendedJob() {
		super(Name);
	}

	public SuspendedJob(String NameOfJobToSuspend) {
		super(Name);

		if (StringUtils.isNullOrEmpty(NameOfJobToSuspend))
			throw new IllegalArgumentException("name is null or empty");

		this.creationTimeUtc = DateTime.now();
		this.nameOfJobToSuspend = NameOfJobToSuspend;
		this.readPropertiesFromArgs = false;
	}

	@Override
	public Map<String, String> GetArguments() {
		if (readPropertiesFromArgs)
			return super.GetArguments();

		// Puts go into a new Hashtable copy; Hashtable refuses null values, but on this branch the
		// name was checked non-empty by the constructor and the time was set with it.
		Map<String, String> newArgs = new Hashtable<String, String>(
				super.GetArguments());
		newArgs.put(JobNameArg, GetNameOfJobToSuspend());
		// Stored as epoch milliseconds, the same form SetArguments parses back.
		newArgs.put(CreationTimeUtcArg, Long.valueOf(creationTimeUtc.getMillis())
				.toString());
		return newArgs;
	}

	public String GetNameOfJobToSuspend() {
		return nameOfJobToSuspend;
	}

	/**
	 * Example: created at 10:00 with UserIdleTimeout "15" gives a deadline of 10:15, and the
	 * result turns true only after it. Without that argument the timeout is -1 minutes, so the
	 * deadline is before creation and the job counts as timed out at once.
	 */
	public Boolean IsTimedOut() {
		if (creationTimeUtc == null) {
			throw new IllegalStateException();
		}
		DateTime timeout = creationTimeUtc.plus(getTimeout());
		return timeout.getMillis() < DateTime.now().getMillis();
	}

	@Override
	protected Task<Boolean> RunMethod(
			ISuspendNextJob asyncSuspendNextOperationProvider) {
		// Only marks the job running and returns an already finished task with true.
		SetState(JobExecutionState.Running);
		return Task.forResult(true);
	}

	@Override
	public void SetArguments(Map<String, String> args) {
		super.SetArguments(args);

		if (readPropertiesFromArgs) {
			this.nameOfJobToSuspend = super.GetArguments().get(JobNameArg);
			// A missing creation-time argument makes Long.parseLong throw NumberFormatException.
			this.creationTimeUtc = new DateTime(Long.parseLong(super
					.GetArguments().get(CreationTimeUtcArg)));
		}
	}

	@Override
	public boolean IsStartedAfterLoad() {
		return true;
	}

	public Duration getTimeout() {
		return Duration.standardMinutes(UserIdleTimeoutInMin(super.GetArguments()));
	}
}
