/*
 * Maps each sending outcome to one of five Durations fixed in the constructor. Success, a local
 * processing failure, a plain sending failure and a server error each have their own lookup. The
 * exception arguments are read only to pick the server-error case, and nothing changes between
 * calls.
 */
package com.lanraria.fenbevio.datasource;

import com.lanraria.fenbevio.net.messaging.MessageResponseStatus;
import com.lanraria.fenbevio.net.messaging.ServerException;

import org.joda.time.Duration;

public class SendingPolicy implements ISendingPolicy {
  private final Duration onSuccess;
  private final Duration onFailure;
  private final Duration onDataProcessingFailed;
  private final Duration onTargetNotFound;
  private final Duration onTargetBusy;

  public SendingPolicy(Duration onSuccess, Duration onFailure, Duration onDataProcessingFailed, Duration onTargetNotFound, Duration onTargetBusy) {
    this.onSuccess = onSuccess;
    this.onFailure = onFailure;
    this.onDataProcessingFailed = onDataProcessingFailed;
    this.onTargetNotFound = onTargetNotFound;
    this.onTargetBusy = onTargetBusy;
  }

  @Override
  public Duration DataSourceProcessingFailed(Throwable ex) {
    return this.onDataProcessingFailed;
  }

  @Override
  public Duration OnServerError(ServerException ex, String targetName) {
    // Busy and NotFound get their own durations. Any other server status falls back to the general
    // failure duration, the same one SendingFailed returns.
    final MessageResponseStatus status = ex.Status;
    if (status == MessageResponseStatus.Busy) {
      return onTargetBusy;
    }
    if (status == MessageResponseStatus.NotFound) {
      return onTargetNotFound;
    }

    return this.onFailure;
  }

  @Override
  public Duration SendingFailed(Throwable ex) {
    return this.onFailure;
  }

  @Override
  public Duration SendingSucceed() {
    return this.onSuccess;
  }
}
