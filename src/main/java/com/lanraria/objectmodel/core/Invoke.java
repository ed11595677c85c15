package com.lanraria.objectmodel.core;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.rpc.GlobalRPCHandler;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

@RPCInterface("invoke")
public class Invoke {

	final App app;
	final GlobalRPCHandler globalRPCHandler;

	@Inject
	public Invoke(App app, GlobalRPCHandler globalRPCHandler) {
		this.app = app;
		this.globalRPCHandler = globalRPCHandler;
	}

	/**
	 * The id under which other object models reach this one with globalRpc.
	 */
	@RPCMethod("globalRpcId")
	public String getGlobalRpcId() {
		return globalRPCHandler.getId();
	}

	/**
	 * Sends a JSON-RPC request to the object model with the given global RPC id. Its reply comes
	 * back to this page as GlobalRPCResponseEvent.
	 */
	@RPCMethod("globalRpc")
	public void invokeGlobalRpc(String targetId, String request) {
		globalRPCHandler.invoke(targetId, request);
	}

	/**
	 * Runs each listed callback in every object model whose context id matches, with the same args
	 * and no result listener.
	 */
	@RPCMethod("callbacks")
	public void invokeCallbacks(int contextId, int[] callbackIds, Object[] args) {
		// An empty id list returns before any object model is scanned.
		if (callbackIds.length == 0) {
			return;
		}

		for (ObjectModel objectModel : app.getObjectModels()) {
			if (objectModel.getContextID() == contextId) {
				for (int callbackId : callbackIds) {
					objectModel.sendCallback(callbackId, null, args);
				}
			}
		}
	}

}
