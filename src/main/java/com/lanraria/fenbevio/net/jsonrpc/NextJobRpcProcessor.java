/*
 * Handles a next-job request by queuing it on the server job executor and waiting up to 30 seconds
 * for that same job object to be reported completed. The completion handler is registered before
 * queuing so that a fast completion is not missed. It stores the result and cancels the wait. The
 * continuation then unregisters the handler and returns the stored result. On timeout it returns a
 * Running result with progress 0, and a faulted wait rethrows its error.
 */
package com.lanraria.fenbevio.net.jsonrpc;

import bolts.CancellationTokenSource;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.lanraria.fenbevio.jobs.JobExecutionState;
import com.lanraria.fenbevio.jobs.ServerJobExecutor;
import com.lanraria.fenbevio.net.security.MessageContext;
import com.lanraria.fenbevio.net.security.SecurityContext;

import java.util.Map;
import java.util.TreeMap;

import org.joda.time.Duration;

import functional.Action2;
import validation.ArgumentChecks;

public class NextJobRpcProcessor extends RpcProcessorBase {
	/**
	 * How long the call waits for completion before replying with a Running placeholder.
	 */
	public static final Duration WaitTimeForJobStartUp = Duration
			.standardSeconds(30);

	private final ServerJobExecutor jobExecutor;

	public NextJobRpcProcessor(SecurityContext securityContext,
			MessageContext messageContext, ServerJobExecutor jobExecutor) {
		super(securityContext, messageContext,
				"RemoteClient.JsonRpc.NextJobRpcProcessor");

		ArgumentChecks.requireNotNull(jobExecutor, "jobExecutor");

		this.jobExecutor = jobExecutor;
	}

	@RpcCallableMethodAttribute
	public Task<NextJobResult> ProcessResultAsync(final NextJob nextJobRequest) {
		// Copies the arguments into a case-insensitive map, so "Path" and "path" refer to the same
		// entry, and keys that differ only in case collapse into one. A null Arguments map makes
		// putAll throw NullPointerException.
		Map<String, String> args = new TreeMap<String, String>(
				String.CASE_INSENSITIVE_ORDER);

		args.putAll(nextJobRequest.Arguments);

		nextJobRequest.Arguments = args;

		Log.Debug("Job required \"{0}\"", nextJobRequest.Command);

		final CancellationTokenSource cancelationSource = new CancellationTokenSource();
		final Capture<NextJobResult> completedJobResult = new Capture<NextJobResult>(
				null);
		final Action2<NextJob, NextJobResult> proc = new Action2<NextJob, NextJobResult>() {

			@Override
			public void Handle(NextJob cmd, NextJobResult result) {
				// Matches by reference, so only completion of this exact NextJob instance ends the
				// wait.
				if (nextJobRequest == cmd) {
					completedJobResult.set(result);
					// Cancelling also covers a job that finishes inside QueueToExecute: the token
					// is already cancelled when Task.delay is created, so the delay ends cancelled
					// at once.
					cancelationSource.cancel();
				}
			}
		};

		jobExecutor.JobCompleted.AddHandler(proc);

		jobExecutor.QueueToExecute(messageContext, nextJobRequest);

		// Waits for the job to complete; the wait is cancelled as soon as the job reports completion
		return Task
				.delay(WaitTimeForJobStartUp.getMillis(), cancelationSource.getToken())
				.continueWith(new Continuation<Void, NextJobResult>() {

					@Override
					public NextJobResult then(final Task<Void> result)
							throws Exception {
						// Removes the handler in every outcome, so handlers do not build up on the
						// executor across calls.
						getJobExecutor(NextJobRpcProcessor.this).JobCompleted.RemoveHandler(proc);

						// Only the handler cancels the token, so a cancelled delay means the
						// stored completion result is available.
						if (result.isCancelled()) {
							Log.Debug("Job completed or is async \"{0}\"",
									nextJobRequest.Command);

							return completedJobResult.get();
						} else if (result.isFaulted()) {
							Log.Warn(result.getError(),
									"Unexpected exception: {0}",
									result.getError().getMessage());

							throw result.getError();
						} else {
							// On timeout, reports the job as still running with no result set.
							NextJobResult r = new NextJobResult();

							r.JobId = nextJobRequest.JobId;
							r.Progress = 0;
							r.State = JobExecutionState.Running;

							return r;
						}
					}
				});
	}

	static ServerJobExecutor getJobExecutor(NextJobRpcProcessor r) {
		return r.jobExecutor;
	}
}
