/*
 * Carries a job's id, result, state, progress and error details back to the caller. FromClientJob
 * fills these fields by copying them from a client job.
 */
package com.lanraria.fenbevio.net.jsonrpc;

import com.lanraria.fenbevio.jobs.IClientJob;
import com.lanraria.fenbevio.jobs.JobExecutionState;
import com.lanraria.fenbevio.jobs.JobResult;

public class NextJobResult extends ResponseResult {
	public String JobId;
	public JobResult Result;
	public JobExecutionState State;
	public int Progress;
	public int ErrorCode;
	public String ErrorMessage;

	public static NextJobResult FromClientJob(IClientJob job) {
		NextJobResult result = new NextJobResult();

		result.JobId = job.GetJobIdx();
		result.Progress = job.GetProgress();
		result.Result = job.GetResult();
		result.ErrorCode = job.GetErrorCode();
		result.ErrorMessage = job.GetErrorMessage();
		result.State = job.GetState();

		return result;
	}

	public boolean IsFailed() {
		// Any value other than JobResult.Success counts as failed, including a null Result. So a
		// result created without setting Result, such as the Running placeholder, reports failure.
		return this.Result != JobResult.Success;
	}

	@Override
	public String toString() {
		return JobId + ": result=" + Result + ", state=" + State;
	}
}
