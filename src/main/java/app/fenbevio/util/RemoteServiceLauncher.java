package app.fenbevio.util;

import strings.StringUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.lanraria.online.shared.RemoteShellService;
import com.lanraria.online.shared.updater.UpdaterService;

public class RemoteServiceLauncher
{
    private static boolean isServiceAvailable(Context context, Intent intent)
    {
        ResolveInfo ri = context.getPackageManager().resolveService(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return ri != null;
    }

    private static Intent putServiceExtras(Context context, Intent intent)
    {
        SharedPreferences prefs = context.getSharedPreferences("FenbeVio", Context.MODE_PRIVATE);
        String guid = prefs.getString("guid", null);
        String token = prefs.getString("token", null);
        byte[] decodedToken = null;
        if (!StringUtils.isBlank(token))
        {
            decodedToken = Base64.decode(token, Base64.DEFAULT);
        }
        boolean validateSsl = prefs.getBoolean("validateServerCertificate", false);
        String host = prefs.getString("webServicesHost", "server.example");
        int port = prefs.getInt("webServicesPort", 443);
        intent.putExtra("machineGuid", guid);
        intent.putExtra("registrationToken", decodedToken);
        intent.putExtra("validateServerCertificate", validateSsl);
        intent.putExtra("host", host);
        intent.putExtra("port", port);
        return intent;
    }

    private static Intent getRecoveryShellIntent(Context context)
    {
        return putServiceExtras(context, new Intent().setClassName("com.lanraria.online.recovery", RemoteShellService.class.getName()));
    }

    public static Intent getRecoveryUpdaterIntent(Context context)
    {
        return putServiceExtras(context, new Intent().setClassName("com.lanraria.online.recovery", UpdaterService.class.getName()));
    }

    public static Intent getUpdaterIntent(Context context)
    {
        return putServiceExtras(context, new Intent(context, UpdaterService.class));
    }

    public static Intent getRemoteShellIntent(Context context)
    {
        Intent intent = getRecoveryShellIntent(context);
        if (isServiceAvailable(context, intent))
        {
            return intent;
        }
        else
        {
            return putServiceExtras(context, new Intent(context, RemoteShellService.class));
        }
    }

    private static void startServiceSafely(Context context, Intent intent)
    {
        context.startService(intent);
    }

    public static void startAllServices(Context context)
    {
        startServiceSafely(context, getRemoteShellIntent(context));
        startServiceSafely(context, getUpdaterIntent(context));
        startServiceSafely(context, getRecoveryUpdaterIntent(context));
    }

    public static void stopAllServices(Context context)
    {
        Intent intent = new Intent().setClassName("com.lanraria.online.recovery", RemoteShellService.class.getName());
        if (isServiceAvailable(context, intent))
        {
            context.stopService(intent);
        }
        context.stopService(new Intent(context, RemoteShellService.class));

        intent = new Intent().setClassName("com.lanraria.online.recovery", UpdaterService.class.getName());
        if (isServiceAvailable(context, intent))
        {
            context.stopService(intent);
        }
        context.stopService(new Intent(context, UpdaterService.class));
    }
}
