/*
 * Base type for response results. Void is a single shared instance for calls that return no data.
 */
package com.lanraria.fenbevio.net.jsonrpc;

public class ResponseResult {
	public static final ResponseResult Void = new ResponseResult();

}
