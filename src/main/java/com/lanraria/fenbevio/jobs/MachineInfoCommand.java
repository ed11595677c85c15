package com.lanraria.fenbevio.jobs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.client.ClientRegistration;
import com.lanraria.fenbevio.client.commands.ClientCommandData;

import java.lang.reflect.Type;

/**
 * Sends the device's make, model, OS and app version with the machine's GUID.
 */
public class MachineInfoCommand extends ClientCommandBase {

    public static final String MethodName = "sendMachineInfo";

    private final Context context;
    private final ClientRegistration registration;

    public MachineInfoCommand(Context context, ClientRegistration registration) {
        super(MethodName, 1);
        this.context = context;
        this.registration = registration;
    }

    @Override
    public ClientCommandData GetData() {
        MachineInfo info = new MachineInfo();
        info.machineGuid = registration != null ? registration.MachineGuid : null;
        info.manufacturer = Build.MANUFACTURER;
        info.model = Build.MODEL;
        info.osVersion = Build.VERSION.RELEASE;
        try {
            info.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            info.appVersion = null;
        }
        return new ClientCommandData(MethodName, info);
    }

    @Override
    public Type GetResultType() {
        return new TypeToken<MachineInfoResult>() {}.getType();
    }

    private static class MachineInfo {
        public String machineGuid;
        public String manufacturer;
        public String model;
        public String osVersion;
        public String appVersion;
    }
}
