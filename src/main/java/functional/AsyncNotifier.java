/*
 * Runs registered listeners one after another as a chain of bolts Tasks and returns the chained
 * Task. With no listeners, the caller gets an already completed Task.
 */
package functional;

import bolts.Continuation;
import bolts.Task;

import java.util.HashSet;
import java.util.Set;

public class AsyncNotifier<T> {
    private Set<Function1<T, Task>> listeners = new HashSet<Function1<T, Task>>();

    public void addListener(Function1<T, Task> listener) {
        listeners.add(listener);
    }

    public Task dispatch(final T value) {
        Task task = Task.forResult(null);
        for (final Function1<T, Task> function : listeners) {
            // continueWithTask starts the next listener once the previous Task finishes, even if
            // it failed, so only the last listener's outcome reaches the returned Task.
            task = task.continueWithTask(new Continuation() {
                @Override
                public Task then(Task task) throws Exception {
                    return function.Handle(value);
                }
            });
        }

        return task;
    }

    public void removeListener(Function1<T, Task> listener) {
        listeners.remove(listener);
    }
}
