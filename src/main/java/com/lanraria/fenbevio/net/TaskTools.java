/*
 * Wraps a bolts task so the returned task ends with that task's outcome, or with TimeoutException
 * if the timeout passes first. Both overloads race the task against Task.delay through whenAny and
 * copy the winner into a TaskCompletionSource. The token overload also lets cancellation end the
 * wait. The wrapped task is never cancelled here and keeps running after a timeout.
 */
package com.lanraria.fenbevio.net;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import org.joda.time.Duration;

import validation.ArgumentChecks;

public class TaskTools {

    private static ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.WithTimeout");

    public static <T> Task<T> WithTimeout(final Task<T> task, Duration timeout) {
        ArgumentChecks.requireNonNull(task, "task");

        Task<Task<?>> combinedTask = Task.whenAny(Arrays.asList(
                new Task<?>[]{Task.delay(timeout.getMillis()), task}
        ));

        final TaskCompletionSource<T> resultTcs = new TaskCompletionSource<T>();
        combinedTask.continueWith(new Continuation<Task<?>, Task<?>>() {
            @Override
            public Task<?> then(Task<Task<?>> completedTask) throws Exception {
                // With a 5s timeout and a task that finishes at 2s, whenAny fires at 2s and the
                // task's result, fault or cancellation is copied.
                if (task.isCompleted()) {
                    if (task.isCancelled()) {
                        resultTcs.trySetCancelled();
                    } else if (task.isFaulted()) {
                        resultTcs.trySetError(task.getError());
                    } else {
                        resultTcs.trySetResult(task.getResult());
                    }
                }

                // Reached in both cases. When the outcome was already set above, trySetError does
                // nothing, so the TimeoutException only lands when the delay won.
                resultTcs.trySetError(new TimeoutException());
                return null;
            }
        });

        return resultTcs.getTask();
    }

    public static <T> Task<T> WithTimeout(final Task<T> task, Duration timeout, CancellationToken cancellationToken, String correlationId) {
        ArgumentChecks.requireNonNull(task, "task");
        ArgumentChecks.requireNonNull(cancellationToken, "cancellationToken");

        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return Task.cancelled();
        }

        // Passing the token to the delay makes cancellation end the delay early as cancelled,
        // which also completes whenAny.
        final Task<?> timeoutTask = Task.delay(timeout.getMillis(), cancellationToken);

        Task<Task<?>> combinedTask = Task.whenAny(Arrays.asList(
                new Task<?>[]{timeoutTask, task}
        ));

        final TaskCompletionSource<T> resultTcs = new TaskCompletionSource<T>();

        Task<T> resultTask = resultTcs.getTask();

        combinedTask.continueWith(new Continuation<Task<?>, Task<?>>() {
            @Override
            public Task<?> then(Task<Task<?>> completedTask) throws Exception {
                if (task.isCompleted()) {
                    if (task.isCancelled()) {
                        resultTcs.trySetCancelled();
                    } else if (task.isFaulted()) {
                        resultTcs.trySetError(task.getError());
                    } else {
                        resultTcs.trySetResult(task.getResult());
                    }
                }
                else {
                    // Here the task is still running. A cancelled delay means the token fired and
                    // gives a cancelled result; a delay that ran out gives TimeoutException.
                    if (timeoutTask.isCancelled()) {
                        resultTcs.trySetCancelled();
                    }
                    else {
                        resultTcs.trySetError(new TimeoutException());
                    }
                }

                return null;
            }
        });
        return resultTask;
    }
}
