/*
 * Base for appenders: doAppend is synchronized and skips events while closed is set, so a
 * subclass's append handles one event at a time. finalize calls close unless the appender is
 * already closed.
 */
package com.lanraria.fenbevio.diagnostic;

import android.util.Log;

public abstract class Appender implements IAppender {
  protected boolean closed = false;

  public Appender() {
  }

  public synchronized void doAppend(LoggingEvent event) {
    if (this.closed) {
      return;
    }

    this.append(event);
  }

  abstract protected void append(LoggingEvent event);

  protected void onError(Exception ex) {
    Log.e("Appender", ex.getMessage(), ex);
  }

  @Override
  public void finalize() {
    if (this.closed) {
      return;
    }
    close();
  }

}
