/*
 * Adapts OkHttp's abstract WebSocketListener to an IWebSocketListener by passing each of the six
 * callbacks on unchanged, with the same arguments.
 */
package com.lanraria.fenbevio.net;

import javax.annotation.Nullable;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Gives an object that implements only the interface a way to be registered where OkHttp expects a
 * WebSocketListener subclass.
 */
public class WebSocketListenerWrapper extends WebSocketListener {
    /**
     * Every callback goes to this listener, which is set once in the constructor.
     */
    private final IWebSocketListener listener;

    public WebSocketListenerWrapper(final IWebSocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClosed(final WebSocket webSocket, final int code, final String reason) {
        listener.onClosed(webSocket, code, reason);
    }

    @Override
    public void onClosing(final WebSocket webSocket, final int code, final String reason) {
        listener.onClosing(webSocket, code, reason);
    }

    @Override
    public void onFailure(
            final WebSocket webSocket, final Throwable t, @Nullable final Response response) {
        listener.onFailure(webSocket, t, response);
    }

    @Override
    public void onMessage(final WebSocket webSocket, final String text) {
        listener.onMessage(webSocket, text);
    }

    @Override
    public void onOpen(final WebSocket webSocket, final Response response) {
        listener.onOpen(webSocket, response);
    }

    @Override
    public void onMessage(final WebSocket webSocket, final ByteString bytes) {
        listener.onMessage(webSocket, bytes);
    }

}
