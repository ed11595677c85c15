package com.lanraria.fenbevio.net.jsonrpc;

import serialization.FieldAlias;

import java.util.Map;

public class NextJob {
	@FieldAlias("command")
	public String Command;

	@FieldAlias("arguments")
	public Map<String, String> Arguments;

	@FieldAlias("jobId")
	public String JobId;

	/**
	 * Prints "jobId: command".
	 */
	@Override
	public String toString() {
		return JobId + ": " + Command;
	}
}
