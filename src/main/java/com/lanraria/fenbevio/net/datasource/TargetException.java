/*
 * A data source exception that records the name of the target and an integer code from it. Both
 * are fixed when the exception is built.
 */
package com.lanraria.fenbevio.net.datasource;

public class TargetException extends DataSourceException {
	/**
	 * In JsonRpcTargetException this holds the JSON-RPC error code's integer value, taken from
	 * ErrorType.getValue.
	 */
	private final int code;
	private final String targetName;

	public TargetException(String targetName, String message, int code) {
		super(message);

		this.code = code;
		this.targetName = targetName;
	}

	public int GetCode() {
		return code;
	}

	public String GetTargetName() {
		return targetName;
	}

	public TargetException(String targetName, String message, int code,
			Exception innerException) {
		super(message, innerException);

		this.code = code;
		this.targetName = targetName;
	}

}
