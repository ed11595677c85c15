/*
 * A target exception that keeps the JSON-RPC error code and data. It also passes the code's
 * integer value to the base class as its code.
 */
package com.lanraria.fenbevio.net.jsonrpc;

import com.lanraria.fenbevio.net.datasource.TargetException;

public class JsonRpcTargetException extends TargetException {
	public final Object JsonRpcErrorData;
	public final ErrorType JsonRpcErrorCode;

	public JsonRpcTargetException(String targetName, String message,
			ErrorType jsonRpcErrorCode, Object jsonRpcErrorData) {
		// A null code throws NullPointerException here, which happens for example with an Error
		// made by the no-argument constructor.
		super(targetName, message, jsonRpcErrorCode.getValue());

		this.JsonRpcErrorData = jsonRpcErrorData;
		this.JsonRpcErrorCode = jsonRpcErrorCode;
	}

}
