/*
 * Callback set that mirrors OkHttp's WebSocket events: open, text and binary messages, closing and
 * closed with a code and reason, and failure, whose response may be null.
 */
package com.lanraria.fenbevio.net;

import okio.ByteString;

import javax.annotation.Nullable;

import okhttp3.Response;
import okhttp3.WebSocket;

public interface IWebSocketListener {
    void onOpen(WebSocket webSocket, Response response);

    void onMessage(WebSocket webSocket, String text);

    void onMessage(WebSocket webSocket, ByteString bytes);


    void onClosing(WebSocket webSocket, int code, String reason);

    void onClosed(WebSocket webSocket, int code, String reason);

    void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response);
}
