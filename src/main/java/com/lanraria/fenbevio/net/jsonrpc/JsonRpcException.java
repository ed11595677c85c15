/*
 * A throwable that wraps a JSON-RPC Error. It is built either from a given Error or from a code
 * with an optional message and data, in the same way as the Error constructors.
 */
package com.lanraria.fenbevio.net.jsonrpc;

/**
 * Extends Throwable directly, so it is a checked throwable that callers must declare or catch.
 */
public class JsonRpcException extends Throwable {
	public Error GetError() {
		return error;
	}

	protected Error error;

	public JsonRpcException(ErrorType code) {
		error = new Error(code);
	}

	public JsonRpcException(ErrorType code, String message) {
		error = new Error(code, message);
	}

	public JsonRpcException(ErrorType code, Object data) {
		error = new Error(code, data);
	}

	public JsonRpcException(ErrorType code, String message, Object data) {
		error = new Error(code, message, data);
	}

	public JsonRpcException(Error error) {
		this.error = error;
	}
}
