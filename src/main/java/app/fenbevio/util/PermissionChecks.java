package app.fenbevio.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Objects;

public class PermissionChecks
{
    public static boolean isAccessibilityServiceEnabled(Context context)
    {
        try
        {
            int accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
            if (accessibilityEnabled == 1)
            {
                String settingValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null)
                {
                    String[] enabled = settingValue.split(":");
                    Arrays.sort(enabled);
                    String serviceToFind = "com.lanraria.online/com.lanraria.vnc.InputService";
                    if (Arrays.binarySearch(enabled, serviceToFind) >= 0)
                    {
                        return true;
                    }
                }
            }
        }
        catch (Settings.SettingNotFoundException e)
        {
            // setting missing: service counts as disabled
        }
        return false;
    }

    public static boolean isProjectMediaAllowed(Context context)
    {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try
        {
            return Objects.requireNonNull(manager).checkOpNoThrow("android:project_media", Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }
}
