/*
 * Builds the "configureJobs" call that tells the server which job kinds this client supports. The
 * names travel inside a Config object under the JSON key "supportedJobs", and the reply is read as
 * a plain ClientCommandResult.
 */
package com.lanraria.fenbevio.client.commands;

import com.google.gson.annotations.SerializedName;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.jobs.ClientCommandBase;

import java.lang.reflect.Type;

import validation.ArgumentChecks;

public class ConfigJobsClientCommand extends ClientCommandBase {
	
	public static final String MethodName = "configureJobs";
	
	public class Config
	{
		@SerializedName("supportedJobs")
		public String[] SupportedJobs;
	}
	
	private final Config config;
	
	public ConfigJobsClientCommand(String[] supportedJobs)
	{
		super(MethodName, 1);
		ArgumentChecks.notNull(supportedJobs, "supportedJobs");
		config = new Config();
		config.SupportedJobs = supportedJobs;
	}
	
	@Override
	public ClientCommandData GetData() {
		// The Config object is the single parameter of the call.
		return new ClientCommandData(MethodName, config);
	}

	@Override
	public Type GetResultType() {
		return new TypeToken<ClientCommandResult>(){}.getType();
	}
	
}
