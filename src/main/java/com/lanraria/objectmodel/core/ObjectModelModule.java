/*
 * Configures the child injector each ObjectModel creates: RPC, GlobalRPCHandler and
 * ResourceManager become singletons within it, so all modules of one model share one instance of
 * each, and a request for ObjectModel yields the owning model.
 */
package com.lanraria.objectmodel.core;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.lanraria.rpc.GlobalRPCHandler;
import com.lanraria.rpc.RPC;

import javax.inject.Singleton;

public class ObjectModelModule implements Module {

	final ObjectModel objectModel;

	public ObjectModelModule(ObjectModel objectModel) {
		this.objectModel = objectModel;
	}

	@Override
	public void configure(Binder binder) {
		binder.<RPC>bind(RPC.class).in(Singleton.class);
		binder.<GlobalRPCHandler>bind(GlobalRPCHandler.class).in(Singleton.class);
		binder.<ResourceManager>bind(ResourceManager.class).in(Singleton.class);
	}

	@Provides
	public ObjectModel getObjectModel() {
		return objectModel;
	}
}
