/*
 * Starts the WatchDogService and keeps a single binding to it. Once connected, a background thread
 * loops about once per second, sending the process id and resume to the service. When
 * healthChecker.tick() returns true, it also asks AppManager on the UI thread for a ping, and the
 * pong is forwarded to the service. Binding state changes only under lock, and unbind or a
 * disconnect ends the loop. reset also suspends the service and can stop it.
 */
package com.lanraria.browser;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.apps.AppManager;
import com.lanraria.core.StartCounter;
import com.lanraria.core.WatchDogServiceInterface;
import com.lanraria.ui.view.web.PingCallback;
import com.lanraria.watchdog.WatchDogService;

public class WatchDogConnector {
  private final Object lock = new Object();
  private final Context context;
  private final StartCounter healthChecker;
  /**
   * Identifies the current binding; a polling loop whose connection has been replaced or cleared
   * exits.
   */
  private volatile WatchDogConnection connection = null;
  /**
   * Read and written only under lock; it records whether unbindService must be called.
   */
  private boolean bound = false;
  private volatile boolean connected = false;
  private final AppManager appManager;
  private volatile WatchDogServiceInterface watchDogService;

  @Inject
  public WatchDogConnector(Context context, StartCounter healthChecker, AppManager manager) {
    this.context = context;
    this.healthChecker = healthChecker;
    this.appManager = manager;

  }

  private Intent createWatchDogIntent() {
    return new Intent(context, WatchDogService.class);
  }

  private void bindWatchDog(final Intent intent, final Runnable runnable) {
    synchronized (lock) {
      unbind(); // make sure we are not bound

      connection = new WatchDogConnection(runnable);
      // If binding fails, the callback runs at once instead of after a connection.
      bound = context.bindService(intent, connection, Context.BIND_ABOVE_CLIENT);
      if (runnable != null && !bound) {
        runnable.run();
      }
    }
  }

  public void stopBinding() {
    synchronized (lock) {
      unbind();
    }
  }

  public void start2() {
    synchronized (lock) {
      Intent watchdog = createWatchDogIntent();
      // Starting the service makes it run apart from the binding, so stopBinding alone leaves it
      // running and only reset(true) stops it.
      context.getApplicationContext().startService(watchdog);
      bindWatchDog(watchdog, null);
    }
  }

  public void reset(boolean stopService) {
    synchronized (lock) {
      // Suspend is sent only while connected, and a RemoteException is ignored so that unbinding
      // still happens.
      if (connected) try {
        watchDogService.suspend();
      } catch (RemoteException e) {

      }

      unbind();
      Intent serviceIntent = new Intent(context, WatchDogService.class);
      if (stopService) {
        Log.d("skreset", "stop watchdog service");
        context.stopService(serviceIntent);
      }
    }
  }

  public void unbind() {
    synchronized (lock) {
      if (bound) {
        // Clearing connected and connection makes any polling loop stop at its next check.
        // synchronized is reentrant, so callers already holding lock can call this.
        context.unbindService(connection);
        bound = false;
        connected = false;
        connection = null;
      }
    }
  }

  class WatchDogConnection implements ServiceConnection {
    Runnable onConnected;

    WatchDogConnection(Runnable runnable) {
      this.onConnected = runnable;
    }

    private void onPingReply() {
      try {
        WatchDogServiceInterface service = watchDogService;
        if (service != null) service.ping();
      } catch (RemoteException e) {
      }
    }

    private void pingService() {
      appManager.ping(new PingCallback() {
        public void pong() {
          onPingReply();
        }
      });
    }

    private void pollService() {
      // Loops about once per second on its own thread until unbind or onServiceDisconnected sets
      // connected to false.
      while (connected && connection == this) {
        WatchDogServiceInterface service = watchDogService;
        if (service == null) break;
        try {
          service.setClientPid(android.os.Process.myPid());
        } catch (RemoteException e) {
        }
        try {
          service.resume();
        } catch (RemoteException e) {
        }

        // context must be an Activity for this cast, and pingService runs on its UI thread.
        if (healthChecker.tick())
          ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
              pingService();
            }
          });
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
      }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      connected = true;
      // connected and the service proxy are set before the callback and the polling thread start,
      // so both see a usable service.
      watchDogService = WatchDogServiceInterface.Stub.asInterface(service);
      if (onConnected != null) {
        onConnected.run();
        // Cleared so the callback runs at most once, even if the system reconnects this same
        // connection.
        onConnected = null;
      }
      // Polling gets its own thread because it sleeps between rounds and makes remote calls.
      new Thread(new Runnable() {
        @Override
        public void run() {
          pollService();
        }
      }).start();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      connected = false;
      watchDogService = null;
      // Unbinding after a disconnect releases the binding, so the system does not reconnect it and
      // a new bind is needed.
      unbind();
    }
  }
}
