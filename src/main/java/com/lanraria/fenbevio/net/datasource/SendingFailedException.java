/*
 * A data source exception that also records the name of the target the send was aimed at, with or
 * without a wrapped cause.
 */
package com.lanraria.fenbevio.net.datasource;

public class SendingFailedException extends DataSourceException {
	private String targetName;

	public SendingFailedException(String targetName, String message) {
		super(message);

		this.targetName = targetName;
	}

	public String GetTargetName() {
		return targetName;
	}

	public SendingFailedException(String targetName, String message,
			Exception innerException) {
		super(message, innerException);

		this.targetName = targetName;
	}

}
