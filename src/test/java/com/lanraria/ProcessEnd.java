package com.lanraria;

import java.util.Map;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Each test's app stands for one run of the app's process, and Android ends a process with its
 * threads. AutoRegistration's poller never ends on its own; in the one test JVM it would live on
 * and take the next test's autoregistration.config for its own, finished app. So when a test ends,
 * the pollers that wait for their next round are stopped.
 */
public class ProcessEnd extends RunListener {

    @Override
    @SuppressWarnings("removal")
    public void testFinished(Description description) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = thread.getValue();
            if (thread.getKey().getName().equals("FenbeVioAutoRegisterThread") && stack.length > 0
                    && stack[0].getClassName().equals("java.lang.Thread") && stack[0].getMethodName().equals("sleep")) {
                // its ThreadDeath ends it quietly, as Android's end of a process does, and never
                // reaches the app's uncaught-exception handler
                thread.getKey().setUncaughtExceptionHandler((stopped, death) -> { });
                thread.getKey().stop();
            }
        }
    }
}
