/*
 * Runs work on the main thread of the activity held by ActivityHolder. isReady is true only while
 * an activity is held, and getLooper and run both need one.
 */
package com.lanraria.ui;

import android.app.Activity;
import android.os.Looper;

import threading.ManualResetEvent;
import sync.ValueHolder;

import com.google.inject.Inject;
import com.lanraria.core.ActivityHolder;

import java.util.concurrent.Callable;

public class UIThread implements UIThreadInterface {

  private final ActivityHolder activityProvider;

  @Inject
  public UIThread(ActivityHolder activityProvider) {
    this.activityProvider = activityProvider;
  }

  @Override
  public Looper getLooper() {
	  Activity activity = activityProvider.getActivity();
    return activity.getMainLooper();
  }

  @Override
  public <V> V invokeMethod(final Callable<V> f) throws Exception {
    if (!isReady()) {
      throw new IllegalStateException("ui thread not ready");
    }
    final ManualResetEvent resultReadyEvent = new ManualResetEvent(false);
    final ValueHolder<V> result = new ValueHolder<V>();
    final ValueHolder<Exception> error = new ValueHolder<Exception>();
    run(() -> {
  	  try {
  		  V rv = f.call();
  		  result.set(rv);
  	  } catch (Exception e) {
  		 error.set(e);
  	  }
  	  // Set after either outcome, so the waiting caller is released even when f throws.
  	  resultReadyEvent.set();
    });
    try {
      resultReadyEvent.waitOne();
    } catch (InterruptedException exception) {
    	throw exception;
    }
    if (error.value != null) {
      throw error.value;
    } else {
      return result.value;
    }
  }

  
  
  @Override
  public boolean isReady() {
    return activityProvider.getActivity() != null;
  }

  @Override
  public void run(Runnable task) {
	  Activity activity = activityProvider.getActivity();
	  activity.runOnUiThread(task);
  }

}
