/*
 * Describes a job request as a command, string arguments and a job id, which Gson binds to
 * command, arguments and jobId.
 */
package com.lanraria.fenbevio.net.jsonrpc;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class NextJob {
	@SerializedName("command")
	public String Command;

	@SerializedName("arguments")
	public Map<String, String> Arguments;

	@SerializedName("jobId")
	public String JobId;

	@Override
	public String toString() {
		return JobId + ": " + Command;
	}
}
