/*
 * Reads the sync settings from the job's arguments, builds a blackboard sync command with the
 * fixed "StC." receiving prefix, sends it over the connection and marks the job complete once the
 * send succeeds.
 */
package com.lanraria.fenbevio.jobs;

import strings.StringUtils;

import bolts.Task;

import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.client.CommandException;

public class SynchronizeBlackboardJob extends ClientJobBase {

	public final static String Name = "SynchronizeBlackboard";

	private BlackboardManagerInterface blackboardManager;

	public SynchronizeBlackboardJob(BlackboardManagerInterface blackboardManager) {
		super(Name);

		if (blackboardManager == null)
			throw new IllegalArgumentException("BlackboardManager");
		this.blackboardManager = blackboardManager;
	}

	@Override
	protected Task<Boolean> RunMethod(
			ISuspendNextJob asyncSuspendNextOperationProvider)
			throws JobException, CommandException {

		// Optional; null is passed on when absent, and a non-numeric value throws
		// NumberFormatException.
		Long ctsMinVer = GetArguments().containsKey("min-version") ? Long
				.parseLong(GetArguments().get("min-version")) : null;

		String ctsPrefix = GetArguments().get("prefix");

		// Required; without it the job fails as IncompleteJobInfo before anything is sent.
		if (StringUtils.isNullOrEmpty(ctsPrefix))
			throw new JobException("SynchronizeBlackboardJob",
					"Argument 'prefix' missing.", 0,
					JobResult.IncompleteJobInfo);

		ClientCommandBase cmd = Connection.CommandFactory
				.SynchronizeBlackboardClientCommand(blackboardManager,
						ctsPrefix, ctsMinVer, "StC.");
		return Connection.SendCommandAsync(cmd, GetSenderAddress())
				.onSuccess(t -> {
					SetProgress(Integer.MAX_VALUE);
					SetState(JobExecutionState.Completed);
					return true;

				});
	}
}
