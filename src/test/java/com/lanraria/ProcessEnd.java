package com.lanraria;

import java.util.Arrays;
import java.util.Map;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test's app stands for one run of the app's process, and Android ends a process with its
 * threads. AutoRegistration's poller and the FenbeVio watchdog never end on their own; in the one
 * test JVM they would live on (the poller taking the next test's autoregistration.config for its
 * own, finished app). So when a test ends, those that wait for their next round are stopped, and
 * any other thread that outlives its app no longer reaches a later app's uncaught-exception
 * handler, which would end the test JVM: what it throws is only printed.
 */
public class ProcessEnd extends RunListener {

    @Override
    @SuppressWarnings("removal")
    public void testFinished(Description description) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = thread.getValue();
            if (thread.getKey().getName().endsWith("Main Thread")) {
                // the process's static state goes too: ShellExecutor registers its static receivers
                // with the first app of a process only, and a sandbox's classes outlive its tests
                try {
                    ReflectionHelpers.setStaticField(thread.getKey().getContextClassLoader().loadClass("com.lanraria.core.ShellExecutor"), "resultReceiver", null);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (thread.getKey() != Thread.currentThread() && thread.getKey().getUncaughtExceptionHandler() == thread.getKey().getThreadGroup()) {
                thread.getKey().setUncaughtExceptionHandler((outlived, e) -> {
                    System.err.print("Exception in thread \"" + outlived.getName() + "\" after its test: ");
                    e.printStackTrace();
                });
            }
            boolean appThread = thread.getKey().getName().equals("FenbeVioAutoRegisterThread")
                    || Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith("com.lanraria.core.FenbeVioWatchdog"));
            if (appThread && stack.length > 0
                    && stack[0].getClassName().equals("java.lang.Thread") && stack[0].getMethodName().equals("sleep")) {
                // its ThreadDeath ends it quietly, as Android's end of a process does, and never
                // reaches the app's uncaught-exception handler
                thread.getKey().setUncaughtExceptionHandler((stopped, death) -> { });
                thread.getKey().stop();
            }
        }
    }
}
