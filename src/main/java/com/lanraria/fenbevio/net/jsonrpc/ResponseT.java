/*
 * Response carrying a typed result: GetResult hands back the stored value, and toString appends it
 * in brackets after the base text when it is not null.
 */
package com.lanraria.fenbevio.net.jsonrpc;

public class ResponseT<TResult extends ResponseResult> extends Response {

    private TResult result;

    public ResponseT(Error error, int id, TResult result) {
        super(error, id);
        this.result = result;
    }

    protected ResponseT() {
        this(null, 0, null);
    }

    @Override
    public ResponseResult GetResult() {
        return result;
    }

    @Override public String toString() {
        return super.toString() + (result != null ? ",[" + result + "]" : "");
    }
}
