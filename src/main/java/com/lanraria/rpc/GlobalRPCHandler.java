/*
 * Routes JSON RPC requests between handlers that share one event bus, each handler identified by a
 * random id. invoke posts a request event naming a target. Every registered handler receives it,
 * but only the target runs it through its RPC on the executor and posts a response event back to
 * the sender with the same message id. The sender then passes that response to its listener.
 * Handlers register in the constructor and leave the bus only through dispose.
 */
package com.lanraria.rpc;

import com.google.common.eventbus.Subscribe;
import com.google.common.eventbus.EventBus;

import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.json.Deserializer;

import validation.ArgumentChecks;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class GlobalRPCHandler {

	/**
	 * Mutable holder so the executor task can hand its string back through a final capture.
	 */
	private static class StringWrapper {
		public String Value = "";
	}

	private final EventBus eventBus;
	private final ExecutorService executorService;
	private final String id;
	private final RPC rpc;

	private OnResponseReceivedListener onResponseReceivedListener;

	@Inject
	public GlobalRPCHandler(ExecutorService executorService, RPC rpc, EventBus eventBus) {
		this(executorService, "LanraRia" + UUID.randomUUID().toString(), rpc, eventBus);
	}

	private String handleGlobalRPC(final String request) throws InterruptedException {
		final StringWrapper result = new StringWrapper();
		final CountDownLatch latch = new CountDownLatch(1);
		// Runs the call on the executor; the latch is counted down even after a failure, so the
		// wait ends at once instead of running to its limit.
		executorService.submit(() -> {
			try {
				result.Value = rpc.invoke(request);
			} catch (Exception e) {
				Log.e("LanraRia", String.format("RPC failed: %s\n\n%s", request, e.getMessage()), e);
			}
			latch.countDown();
		});
		try {
			// Waits at most 5 seconds; on timeout or failure the holder still has its initial
			// value, which is then returned as the response.
			latch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Log.e("LanraRia", String.format("RPC failed: %s\n\n%s", request, e.getMessage()), e);
			throw e;
		}
		return result.Value;
	}

	private void sendResponse(String targetId, int messageId, String jsonString) {
		eventBus.post(new RPCHandlerResponseEvent(id, targetId, messageId, jsonString));
	}

	public void dispose() {
		eventBus.unregister(this);
	}

	public String getId() {
		return id;
	}

	public RPC getRPC() {
		return rpc;
	}

	@Subscribe
	public void handleRPCHandlerRequestEvent(RPCHandlerRequestEvent event) throws InterruptedException {
		// Every handler on the bus sees every request; those with another id drop it.
		if (!event.getTargetId().equals(id))
			return;
		String response = handleGlobalRPC(event.getJsonString());
		sendResponse(event.getSenderId(), event.getMessageId(), response);
	}

	@Subscribe
	public void handleRPCHandlerResponseEvent(RPCHandlerResponseEvent event) {
		if (!event.getTargetId().equals(id))
			return;
		// Read once into a local so a listener swap between the check and the call cannot lead to
		// a null call.
		final OnResponseReceivedListener listener = onResponseReceivedListener;
		if (listener != null) {
			listener.onReceived(event.getMessageId(), event.getJsonString());
		}
	}

	public void invoke(String targetId, String request) {
		Request parsedRequest;
		try {
			// Parsed only to reuse the request id as the message id that the response will carry
			// back.
			parsedRequest = (Request) Deserializer.Deserialize(Request.class, request);
		} catch (Exception e) {
			// requests that cannot be deserialized are ignored
			return;
		}
		invoke(targetId, parsedRequest.id, request);
	}
	
	public void invoke(String targetId, int messageId, String request) {
		RPCHandlerRequestEvent event = new RPCHandlerRequestEvent(id, targetId, messageId, request);
		eventBus.post(event);
	}

	public void setOnResponseReceivedListener(OnResponseReceivedListener listener) {
		onResponseReceivedListener = listener;
	}

	public GlobalRPCHandler(ExecutorService executorService, String id, RPC rpc, EventBus eventBus) {
		ArgumentChecks.checkNotNull(eventBus, "eventBus");
		this.executorService = executorService;
		this.id = id;
		this.rpc = rpc;
		this.eventBus = eventBus;
		eventBus.register(this);
	}

	public interface OnResponseReceivedListener {
		void onReceived(int messageId, String response);
	}

}
