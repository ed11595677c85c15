package compat;

import android.content.Context;
import android.os.Process;

public final class PermissionHelper {

    private PermissionHelper() {
    }

    /**
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process.
     */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
