/*
 * Pass-through contract: the caller's Intent is launched exactly as given, and the raw result code
 * and returned Intent are wrapped unchanged in an ActivityResult, with no synchronous answer.
 */
package activity.result.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

public final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult>{

    public static final StartActivityForResult.Companion COMPANION = new StartActivityForResult.Companion();

    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    public static final class Companion {

        private Companion() {
        }

    }
}
