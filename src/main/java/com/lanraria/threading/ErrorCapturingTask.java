/*
 * Runs perform() and reports to the caller under the request id whether it succeeds or throws. The
 * array sent starts with an error slot, which is null on success or holds the exception's message
 * (its toString when the message is null), then perform()'s results, which are empty on failure or
 * when perform() returns null.
 */
package com.lanraria.threading;

import arrays.ArrayUtils;

import com.lanraria.objectmodel.core.ObjectModel;

public abstract class ErrorCapturingTask implements Runnable {
  protected final ObjectModel caller;
  private final int requestId;

  public ErrorCapturingTask(ObjectModel caller, int requestId) {
    this.caller = caller;
    this.requestId = requestId;
  }

  @Override
  public void run() {
    Object[] errorMessage = { null };
    Object[] results = {};
    try {
      Object[] performResult = perform();
      if (performResult != null)
        results = performResult; 
    } catch (Exception e) {
      String message = e.getMessage();
      if (message == null)
        message = e.toString();
      errorMessage[0] = message;
    } 
    Object[] arrayToSend = ArrayUtils.concat(errorMessage, results);
    caller.sendCallback(this.requestId, null, arrayToSend);
  }
  
  protected abstract Object[] perform() throws Exception;
}
