/*
 * Builds the updateApplicationList command payload, version 1, describing the app's own package.
 * GetData looks up the package, takes its install and update times and its package file location,
 * and wraps a single Application entry in a ClientCommandData. The reply is read back as a plain
 * ClientCommandResult.
 */
package com.lanraria.fenbevio.jobs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.ClientProductFeatures;
import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class ApplicationListCommand extends ClientCommandBase {

    private static final ILogger Log =
            LoggerFactory.RemoteClient.Create("RemoteClient.ApplicaitonListCommand");
    /**
     * Method name of this command
     */
    public static final String MethodName = "updateApplicationList";

    final Context context;

    public ApplicationListCommand(Context context) {
        super(MethodName, 1);
        this.context = context;
    }

    @Override
    public ClientCommandData GetData() {
        List<Application> apps = new ArrayList<Application>(0);
        PackageInfo packageInfo;

        PackageManager pm = context.getPackageManager();
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.Error(e, "Packet name not found. Exception: " + e.getMessage());
            // A missing package yields null instead of a payload, so callers get no data in this
            // case.
            return null;
        }

        // publicSourceDir is split below into its parent directory, passed as the first FileInfo
        // argument, and its file name.
        String path = packageInfo.applicationInfo.publicSourceDir;

        // firstInstallTime and lastUpdateTime are epoch milliseconds; passing them through
        // Calendar and getTime gives the Date behind the creation and modification DateTime
        // values.
        Calendar ciCreateTime = Calendar.getInstance();
        Calendar ciModifyTime = Calendar.getInstance();
        ciCreateTime.setTimeInMillis(packageInfo.firstInstallTime);
        ciModifyTime.setTimeInMillis(packageInfo.lastUpdateTime);

        // The pattern folds "<version> build <number>" into one dotted string: "1.8 build 109"
        // gives group 1 "1.8" and group 2 "109", so appVersion becomes "1.8.109"; a string that
        // doesn't match is kept as it is.
        Pattern pattern = Pattern.compile("(\\S+)\\s+build\\s+(\\S+)");
        String appVersion = "1.8 build 109";
        Matcher m = pattern.matcher(appVersion);
        if(m.matches())
            appVersion =  m.group(1) + "." + m.group(2);

        File fp = new File(path);
        FileInfo fi = new FileInfo(
                fp.getParent(), fp.getName(), appVersion, new DateTime(ciCreateTime.getTime()), new DateTime(ciModifyTime.getTime()));
        // Always reports exactly one application, LanraRia, set to run with the standard tablet
        // feature set.
        Application app = new Application("LanraRia", true, ClientProductFeatures.TabletClientStandard.toInteger(), fi);
        apps.add(app);

        ClientCommandData cd = new ClientCommandData(MethodName);
        cd.AddDataElement(apps);

        return cd;
    }

    @Override
    public Type GetResultType() {

        // The anonymous TypeToken subclass captures ClientCommandResult as a reflection Type used
        // to deserialize the reply.
        return new TypeToken<ClientCommandResult>() {
        }.getType();
    }

    /**
     * Payload entry for one application: its name, whether it should run, its configured features
     * as an integer, and its file details.
     */
    private class Application {
        public Application(String name, boolean shouldRun, int configuredFeatures, FileInfo fileInfo) {
            this.name = name;
            this.shouldRun = shouldRun;
            this.configuredFeatures = configuredFeatures;
            this.fileInfo = fileInfo;
        }

        public String name;
        public boolean shouldRun;
        public int configuredFeatures;
        public FileInfo fileInfo;
    }
}
