package com.lanraria.ui;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs work on the UI thread of the current activity.
 */
public interface UIThreadInterface {
  Looper getLooper();

  <V> V invokeMethod(Callable<V> f) throws Exception;

  boolean isReady();

  void run(Runnable task);
}
