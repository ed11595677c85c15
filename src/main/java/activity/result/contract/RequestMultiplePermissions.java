/*
 * Contract for asking for several runtime permissions at once. createIntent hands the names to the
 * companion, which packs them into a request-permissions Intent. parseResult reads back the names
 * and grant codes from the result Intent and pairs them into a map from name to granted flag.
 * getSynchronousResult skips the launch only when every requested permission is already granted,
 * and answers with all-true flags.
 */
package activity.result.contract;

import kotlin.ranges.RangesKt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.collections.ArraysKt;

public final class RequestMultiplePermissions extends ActivityResultContract<String[], Map<String, Boolean>> {

    public static final RequestMultiplePermissions.Companion COMPANION = new RequestMultiplePermissions.Companion();

    @Override
    public Intent createIntent(Context context, String[] input) {
        return RequestMultiplePermissions.COMPANION.buildIntent(input);
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // A cancelled or failed result, or missing data, gives an empty map rather than null.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        } else if (intent == null) {
            return MapsKt.emptyMap();
        } else {
            // The names come back under the same extra key that buildIntent used for the request.
            String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
            int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
            // Either array missing gives an empty map, the same as a cancelled result.
            if (grantResults != null && permissions != null) {
                // One flag per grant result, in the same order as the permissions.
                Collection<Boolean> granted = new ArrayList<>(grantResults.length);
                for (int grantResult : grantResults) {
                    granted.add(grantResult == PackageManager.PERMISSION_GRANTED);
                }

                // zip pairs names and flags by position and stops at the shorter list, and toMap
                // keeps the last flag for a repeated name; e.g. names [A, B] with results [0, -1]
                // give {A=true, B=false}.
                return MapsKt.toMap(kotlin.collections.CollectionsKt.zip(ArraysKt.filterNotNull(permissions), granted));
            } else {
                return MapsKt.emptyMap();
            }
        }
    }

    @Override
    public ActivityResultContract.SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        // An empty request is answered at once with an empty map, with no permission check.
        if (input.length == 0) {
            return new ActivityResultContract.SynchronousResult<>(MapsKt.emptyMap());
        } else {
            for (String permission : input) {
                // A single permission not granted returns null, so the whole request goes
                // through the launched activity.
                if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
            }

            // mapCapacity sizes the map so input.length entries fit without rehashing, and
            // coerceAtLeast raises any smaller size to 16.
            int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
            Map<String, Boolean> result = new LinkedHashMap<>(capacity);
            // Only reached when every check passed, so each name maps to TRUE; a repeated name
            // stays one key, in first-insertion order.
            for (String permission : input) {
                result.put(permission, Boolean.TRUE);
            }

            return new ActivityResultContract.SynchronousResult<>(result);
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public final Intent buildIntent(String[] input) {
            // The names travel as a String array extra, which parseResult later reads back under
            // the same key.
            return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
        }
    }

}
