package app.fenbevio.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs work in order on one background thread. The thread has a Looper, so work may register
 * callbacks that are delivered on it (e.g. location updates).
 */
public class BackgroundExecutor
{
    private static Handler handler;

    public static synchronized void execute(Runnable runnable)
    {
        if (handler == null)
        {
            HandlerThread thread = new HandlerThread("BackgroundExecutor");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        handler.post(runnable);
    }
}
