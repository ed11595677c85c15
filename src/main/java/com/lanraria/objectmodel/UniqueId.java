/*
 * Hands out increasing int ids from one static counter, starting at 0 and shared by all instances;
 * the RPC method next delegates to the static Next, and after Integer.MAX_VALUE the counter wraps
 * to Integer.MIN_VALUE.
 */
package com.lanraria.objectmodel;

import android.util.Log;

import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.RPCInterface;

@RPCInterface("uniqueId")
public class UniqueId {
  private static final Object syncRoot = new Object();

  private static int nextId;

  /**
   * Returns the next unique ID. Thread-safe.
   */
  public static int Next() {
    synchronized (syncRoot) {
      if (nextId == Integer.MAX_VALUE)
        Log.wtf("UniqueId", "Unique ID overflow, next ID will be negative from now on.");
      return nextId++;
    }
  }

  @MethodAccessibleUnlicensed
  public int next() {
    return Next();
  }
}
