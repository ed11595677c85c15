/*
 * Bridges Android broadcasts onto a Guava EventBus. registerStatusEvent adds a receiver for one
 * intent action that posts a StatusEvent with the given type and source. Every receiver goes
 * through registerReceiver, which records it so unregisterAll, and thus close, can unregister all
 * of them.
 */
package com.lanraria.fenbevio;

import com.google.common.eventbus.EventBus;
import events.StatusEvent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import validation.ArgumentChecks;

import compat.ReceiverRegistrar;

public class EventBusPublisher {

	private final EventBus eventBus;
	private final List<BroadcastReceiver> broadcastReceivers = new ArrayList<BroadcastReceiver>(10);
	private final Context context;
	
	/**
	 * 
	 * @param context the application context
	 * @param eventBus the bus 
	 */
	public EventBusPublisher( Context context, EventBus eventBus ) {
		ArgumentChecks.notNull( eventBus, "eventBus" );
		
		this.eventBus = eventBus;
		this.context = context;
	}
	
	public void close() {
		unregisterAll();
	}
	
	public void registerReceiver( final BroadcastReceiver receiver, IntentFilter filter ) {
		broadcastReceivers.add( receiver );
		ReceiverRegistrar.registerReceiver(this.context, receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	public void registerStatusEvent( String action, final StatusEvent.StatusEventType type, final String source ) {
		registerReceiver( new BroadcastReceiver() {
			
				@Override
				public void onReceive(Context context, Intent intent) {
					// The intent's contents are ignored; each broadcast posts a new StatusEvent
					// built only from the captured type and source.
					EventBusPublisher.this.eventBus.post( new StatusEvent( type, source ));
				}
			
			}
			, new IntentFilter( action ) );
	}
	
	public void unregisterAll() {
		for( BroadcastReceiver receiver : this.broadcastReceivers) 
			this.context.unregisterReceiver( receiver );
		
		// Clearing after unregistering makes a second call do nothing instead of unregistering the
		// same receivers again.
		this.broadcastReceivers.clear(  );
	}
}
