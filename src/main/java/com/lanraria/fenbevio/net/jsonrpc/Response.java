/*
 * Base class for JSON-RPC responses, holding the request id, the version string and an optional
 * error. Subclasses supply the result.
 */
package com.lanraria.fenbevio.net.jsonrpc;

import com.google.gson.annotations.SerializedName;

import java.text.MessageFormat;

public abstract class Response {
	@SerializedName("id")
	public int Id;

	public final String Jsonrpc = "2.0";

	@SerializedName("error")
	public final Error Error;

	public Response(Error error, int id) {
		this.Id = id;
		this.Error = error;
	}

	public abstract ResponseResult GetResult();

	public String toString() {
		// For example, Id 5 with no error formats as "Id:5, Error: [null]".
		return MessageFormat.format("Id:{0}, Error: [{1}]", Id, Error);
	}
}
