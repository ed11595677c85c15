/*
 * Creates the PerformanceMonitor, registers it with the service locator and keeps stored counter
 * data to the last seven days. The constructor purges once, then scheduleCheck books an hourly
 * purge that reschedules itself after each run. close sets disposed, closes the monitor and
 * cancels the pending purge. disposed is volatile and scheduleCheck shares close's lock, so no new
 * purge is booked once close has run.
 */
package com.lanraria.fenbevio.performance;

import android.content.Context;
import android.os.Handler;

import com.lanraria.fenbevio.AppTracker;
import com.lanraria.fenbevio.client.ServiceLocator;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.jobs.ClientJobCreators;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class PerformanceComponent {
    private ScheduledFuture<?> scheduledEvent;

    private ScheduledThreadPoolExecutor scheduler;
    private volatile boolean disposed = false;
    private PerformanceMonitor performanceMonitor;

    public PerformanceComponent(Context context,
                                ClientJobCreators jobCreator,
                                ScheduledThreadPoolExecutor scheduler,
                                Handler messageLoop,
                                AppTracker appTracker,
                                ServiceLocator serviceLocator) {
        // These checks come before any side effect, so a constructor that throws here registers
        // nothing.
        if (jobCreator == null) {
            throw new IllegalArgumentException("jobCreator is null");
        }

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (scheduler == null) {
            throw new IllegalArgumentException("scheduler is null");
        }

        performanceMonitor = new PerformanceMonitor(context, messageLoop, serviceLocator.Find(ILoggerFactory.class));
        serviceLocator.Register(PerformanceMonitor.class, performanceMonitor);

        this.scheduler = scheduler;

        performanceMonitor.ClearCounterData(new DateTime().minusDays(7));

        scheduleCheck();
    }

    private synchronized void scheduleCheck() {
        if (disposed) {
            return;
        }
        // Each purge is a one-shot task that books the next from inside itself. The next purge
        // therefore starts an hour after the previous one ends, not at a fixed rate.
        scheduledEvent = scheduler.schedule(() -> {
            performanceMonitor.ClearCounterData(new DateTime().minusDays(7));
            if (!disposed) {
                scheduleCheck();
            }
        }, 1, TimeUnit.HOURS);
    }

    public synchronized void close() {
        disposed = true;
        performanceMonitor.close();

        // cancel(false) lets a purge that is already running finish, and its own disposed check
        // then ends the chain.
        if (scheduledEvent != null && !scheduledEvent.isDone()) {
            scheduledEvent.cancel(false);
        }
    }

    public PerformanceMonitor getPerformanceMonitor() {
        return performanceMonitor;
    }
}
