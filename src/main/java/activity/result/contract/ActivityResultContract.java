/*
 * Base contract for a launch-for-result exchange: createIntent turns a typed input into the Intent
 * to launch, parseResult turns the returned code and Intent into a typed output, and
 * getSynchronousResult can answer without any launch.
 */
package activity.result.contract;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {

    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent resultData);

    /**
     * Returns null by default, meaning no immediate answer; subclasses override this to answer
     * without a launch.
     */
    public SynchronousResult<O> getSynchronousResult(Context context, I input) {
        return null;
    }

    /**
     * Lets a null return mean "no synchronous answer" while a wrapped value, even null, still
     * counts as an answer.
     */
    public static final class SynchronousResult<T> {
        private final T value;

        public SynchronousResult(T value) {
            this.value = value;
        }

        public final T getValue() {
            return this.value;
        }
    }
}
