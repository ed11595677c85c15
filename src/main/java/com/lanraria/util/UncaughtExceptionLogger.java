/*
 * Logs any exception that no thread caught as fatal, with the thread name, message and stack
 * trace, through the injected Log, then ends the process. A thread named FinalizerWatchdogDaemon
 * is the exception: its failure is only logged as an error and the process keeps running.
 */
package com.lanraria.util;

import com.google.inject.Inject;

import validation.ArgumentChecks;

public class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

    private final Log log;

    @Inject
    public UncaughtExceptionLogger(final Log srLogger) {
        ArgumentChecks.checkNotNull(srLogger, "srLogger");
        log = srLogger;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        if (t.getName().equals("FinalizerWatchdogDaemon")) {
            log.error("LanraRia", 1000, "Ignoring uncaught exception in FinalizerWatchdogDaemon");
            return;
        }

        // Logging failures must not prevent the process from being terminated
        try {

            log.fatal("LanraRia", 1000,
                    String.format("Uncaught exception on thread %s: %s\n%s",
                            t.getName(), e.getMessage(), log.getStackTraceString(e)));

            log.fatal("LanraRia", 1003, "abnormal lanraria program termination");
        } catch (Exception x) {
        }

        android.os.Process.killProcess(android.os.Process.myPid());
        // Exit status 10 is a second way out after killProcess.
        System.exit(10);
    }
}
