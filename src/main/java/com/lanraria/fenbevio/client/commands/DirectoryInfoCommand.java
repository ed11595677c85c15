/*
 * Builds the "sendDirectoryInfo" call that carries one file-info object. The object is checked for
 * null at construction, and the reply is read as a plain ClientCommandResult.
 */
package com.lanraria.fenbevio.client.commands;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.jobs.ClientCommandBase;

import java.lang.reflect.Type;

import validation.ArgumentChecks;

public class DirectoryInfoCommand extends ClientCommandBase {

	private static final String MethodName = "sendDirectoryInfo";
	private final SerializableFileInfo fileInfo;
	
	public DirectoryInfoCommand(SerializableFileInfo fileInfo)
	{
		super(MethodName, 1);
		ArgumentChecks.notNull(fileInfo, "fileInfo");
		this.fileInfo = fileInfo;
	}
	
	@Override
	public ClientCommandData GetData() {
		ClientCommandData data = new ClientCommandData(MethodName);
		// The file info is added as one data element after construction rather than passed as a
		// constructor parameter.
		data.AddDataElement(this.fileInfo);
		return data;
	}

	@Override
	public Type GetResultType() {
		return new TypeToken<ClientCommandResult>(){}.getType();
	}
}
