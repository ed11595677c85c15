/*
 * Expands path templates and answers named environment variables for RPC clients. expand runs
 * expandPath twice, first for %Name% and then for $(Name) markers. Each pass scans the path with
 * findVariable, resolves each name through getVariable and splices the value in, keeping a single
 * separator at each join. getVariable first checks a fixed set of names mapped to app, storage,
 * device and connection values, and otherwise reads the map that addVariable fills and that also
 * caches the two application labels.
 */
package com.lanraria.objectmodel.system;

import strings.StringUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.files.FileUtils;
import app.files.PathUtils;

import com.google.inject.Inject;
import com.lanraria.core.AppResources;
import com.lanraria.core.DefaultPackageInfoProvider;
import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.fenbevio.ConnectionInfo;
import com.lanraria.fenbevio.Registration;
import com.lanraria.fenbevio.blackboard.Ref;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.fenbevio.util.StorageLocations;

import license.Installation;

import sysinfo.EnvironmentConfig;

@RPCInterface("system.environment")
public class Environment {

    private final EnvironmentConfig environment;
    private final AppResources assetProvider;
    private final Context context;
    private final Map<String, String> variables;
    private final DefaultPackageInfoProvider packageManagerProvider;
    private final Registration fenbeVioRegistration;

    @Inject
    public Environment(
            EnvironmentConfig environment,
            Registration fenbeVioRegistration,
            AppResources assetProvider,
            Context context,
            DefaultPackageInfoProvider packageManagerProvider)
    {
        variables = new HashMap<String, String>();

        this.assetProvider = assetProvider;
        this.environment = environment;
        this.context = context;
        this.packageManagerProvider = packageManagerProvider;
        this.fenbeVioRegistration = fenbeVioRegistration;
    }

    // Finds the next variable between variableStart and variableEnd from index on;
    // stores the text before it in prefix and its name in variable.
    private boolean findVariable(String str, String variableStart, String variableEnd, Ref<Integer> index, Ref<String> prefix, Ref<String> variable)
    {
        int varStart;
        int i = index.get();

        // The start marker must have at least one character after it, which keeps charAt(varEnd)
        // in range; a marker at the very end stops the search. A name starts with a letter and
        // continues with letters, digits or underscores, stopping early enough to leave room for
        // the end marker.
        while ((varStart = str.indexOf(variableStart, i)) != -1 && varStart < str.length() - variableStart.length()) {
            int varEnd = varStart + variableStart.length();
            boolean containsName = Character.isLetter(str.charAt(varEnd));
            if (containsName) {
                while (varEnd < str.length() - variableEnd.length() && (Character.isDigit(str.charAt(varEnd)) || Character.isLetter(str.charAt(varEnd)) || str.charAt(varEnd) == '_')) {
                    varEnd++;
                }
            }

            // The end marker must follow the name directly. For "%A%x%B%" with index 3, the match
            // at 4 gives prefix "x" and variable "B" and moves index to 7. "%A b%" does not match
            // because the marker after "A" is not at position 2.
            if (containsName && str.indexOf(variableEnd, varEnd) == varEnd) {
                prefix.set(str.substring(index.get(), varStart));

                index.set(varEnd + variableEnd.length());

                variable.set(str.substring(varStart + variableStart.length(), varEnd));
                return true;
            } else {
                // Not a variable: the search resumes just past this start marker.
                // index stays put, so the skipped text becomes part of the next prefix.
                i = varStart + variableStart.length();
            }
        }

        return false;
    }

    /**
     * index is where the next search starts, just past the last match, and i is where the previous
     * match ended. After a match, path.substring(i, index) is therefore the original prefix plus
     * the whole marker.
     */
    private String expandPath(String path, String variableStart, String variableEnd) {
        path = PathUtils.normalizePath(path);

        StringBuilder newPath = new StringBuilder();
        Ref<Integer> index = new Ref<Integer>(0);
        int i = 0;

        Ref<String> variable = new Ref<String>();
        Ref<String> prefix = new Ref<String>();
        // For a path that normalizes to "%AppData%/cache", with AppData resolving to V: the prefix
        // is empty, V is appended, index becomes 9, and the tail "/cache" is appended afterwards,
        // giving V/cache before the final normalization.
        while (findVariable(path, variableStart, variableEnd, index, prefix, variable)) {
            String variableValue = getVariable(variable.get());

            String valueToInsert;
            if (variableValue != null) {
                // ensure that prefix ends in separator
                String prefixStr = prefix.get();
                // A known variable gets a separator between its prefix and its value, so "x%B%"
                // becomes "x", a separator, and the value of B.
                if (prefixStr.length() > 0 && !FileUtils.isPathSeparator(prefixStr.charAt(prefixStr.length() - 1))) {
                    prefixStr = prefixStr + File.separator;
                }

                valueToInsert = prefixStr + variableValue;
            } else {
                Log.d("Environment", "Unknown variable " + variable.get());
                // An unknown name is copied back verbatim with its prefix and markers, so "%Nope%"
                // survives this pass apart from the separator joins.
                valueToInsert = path.substring(i, index.get());
            }

            if (newPath.length() > 0 && !FileUtils.isPathSeparator(newPath.charAt(newPath.length() - 1)) && valueToInsert.length() > 0 && !FileUtils.isPathSeparator(valueToInsert.charAt(0))) {
                // ensure that if concatenating ends will be single separator
                newPath.append(File.separator);
            }

            // When the built text ends with a separator and the piece also starts with one, the
            // piece's first character is dropped so the join does not double it.
            if (newPath.length() > 0 && FileUtils.isPathSeparator(newPath.charAt(newPath.length() - 1)) && valueToInsert.length() > 0 && FileUtils.isPathSeparator(valueToInsert.charAt(0))) {
                newPath.append(valueToInsert.substring(1));
            } else {
                newPath.append(valueToInsert);
            }

            i = index.get();
        }

        // Text after the last variable is appended under the same single-separator rule; with no
        // variables at all, newPath is empty and the whole normalized path is copied.
        if (index.get() < path.length()) {
            if (newPath.length() > 0 && FileUtils.isPathSeparator(newPath.charAt(newPath.length() - 1)) && FileUtils.isPathSeparator(path.charAt(index.get())))
                newPath.append(path.substring(index.get() + 1));
            else
                newPath.append(path.substring(index.get()));
        }

        return PathUtils.normalizePath(newPath.toString());
    }

    private String getLanraRiaVersion() {
        try
        {
            // Parses the fixed text "1.8 build 109" into version and build and returns "1.8.109";
            // null comes back only on a failed match or a thrown error.
            Pattern pattern = Pattern.compile("(\\S+)\\s+build\\s+(\\S+).*");
            Matcher matcher = pattern.matcher("1.8 build 109");
            if (matcher.matches()) {
                return matcher.group(1) + "." + matcher.group(2);
            }
            return null;
        }
        catch (Throwable ex) {
        }
        return null;
    }

    public boolean ContainsUserVariables(String buffer) {
        // True when the text contains a $(...) group, or two percent signs with anything between
        // them: "a$(X)b" and "a%X%b" match, "a%b" does not.
        return buffer.matches(".*(\\$\\(.*\\)|(%.*%))+.*");
    }

    @RPCHideMethod
    public void addVariable(String name, String value) {
        variables.put(name, value);
    }

    @RPCMethod("expand")
    public String expandPath(String path) {
        // Percent markers are expanded first, so a %Name% value that itself contains $(Other) is
        // expanded again by the second pass.
        path = expandPath(path, "%", "%");
        return expandPath(path, "$(", ")");
    }

    public File getDataDirectory() {
        return environment.getDataDirectory();
    }

    public File[] getDrives() {
        File publicFiles = StorageLocations.getFilesDir(context, null);
        File files;
        // From API level R on, the parent of the public files directory is reported as the second
        // drive; earlier versions report the files directory itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            files = publicFiles.getParentFile();
        } else {
            files = publicFiles;
        }
        return new File[]{environment.getExternalStorageDirectory(), files};
    }

    public EnvironmentConfig getEnvironment() {
        return environment;
    }

    public File getExternalStorageDirectory() {
        return environment.getExternalStorageDirectory();
    }

    @RPCMethod("os")
    public String getOs() {
        return "android";
    }

    @MethodAccessibleUnlicensed
    @RPCMethod("getVariable")
    @MethodRunOnUIThread
    public String getVariable(String variableName) {
        // Names are compared in this order. Built-in names that return directly cannot be
        // overridden through addVariable; only the label cases, the connection cases and any other
        // name reach the map lookup at the end.
        if (StringUtils.areEqual(variableName, "AppData")) {
            return context.getFilesDir().getPath();
        }
        else if (StringUtils.areEqual(variableName, "CommonApplicationData")) {
            return FileUtils.getFile(assetProvider, "CommonData").getPath();
        }
        else if (StringUtils.areEqual(variableName, "LanraRiaPath")) {
            return FileUtils.getFile(assetProvider, "LanraRia").getPath();
        }
        else if (StringUtils.areEqual(variableName, "ExternalStorage")) {
            return getExternalStorageDirectory().getPath();
        }
        else if (StringUtils.areEqual(variableName, "LanraRiaData")) {
            return StorageLocations.getFilesDir(context, "data").getPath();
        }
        else if (StringUtils.areEqual(variableName, "AppCachePath")) {
            return StorageLocations.getFilesDir(context, "appcache").getPath();
        }
        else if (StringUtils.areEqual(variableName, "LanraRiaDownloads")) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                return context.getExternalFilesDir("Downloads").getPath();
            }
            return StorageLocations.getFilesDir(context, "Downloads").getPath();
        }
        else if (StringUtils.areEqual(variableName, "LanraRiaContent")) {
            return StorageLocations.getFilesDir(context, "Content").getPath();
        }
        else if (StringUtils.areEqual(variableName, "LanraRiaConfig")) {
            return FileUtils.getFile(assetProvider, "config").getPath();
        }
        else if (StringUtils.areEqual(variableName, "LanraRiaLogs") ||
                StringUtils.areEqual(variableName, "FenbeVioLogs") ||
                StringUtils.areEqual(variableName, "Logs")) {
            return StorageLocations.getFilesDir(context, "Logs").getPath();
        }
        else if (StringUtils.areEqual(variableName, "AppCommonDataDirectory") ||
                StringUtils.areEqual(variableName, "ApplicationCommonDataDirectory")) {
            return StorageLocations.getFilesDir(context, null).getPath();
        }
        else if (StringUtils.areEqual(variableName, "newline")) {
            return java.lang.System.getProperty("line.separator");
        }
        else if (StringUtils.areEqual(variableName, "DeviceModel")) {
            return Build.MODEL;
        }
        else if (StringUtils.areEqual(variableName, "CurrentLocale")) {
            return Locale.getDefault().toString();
        }
        else if (StringUtils.areEqual(variableName, "LongApplicationLabel")) {
            // The label is computed once, cached in the variables map, and returned by the lookup
            // at the end; a value put earlier under this name through addVariable is returned
            // instead.
            if (!variables.containsKey(variableName)) {
                PackageManager pkgMgr = packageManagerProvider.get();
                String longName = (String)pkgMgr.getApplicationLabel(context.getApplicationInfo());
                variables.put(variableName, longName);
            }
        }
        else if (StringUtils.areEqual(variableName, "ApplicationLabel")) {
            if (!variables.containsKey(variableName)) {
                // Same caching, with the label read from a string resource by its numeric id.
                String label = context.getString(2131820898);
                variables.put(variableName, label);
            }
        }
        else if (StringUtils.areEqual(variableName, "FenbeVioServer")) {
            // Without a registration or connection info this falls through to the map, so the
            // result is an addVariable value or null; the port case behaves the same way.
            if (fenbeVioRegistration != null) {
                ConnectionInfo connectionInfo = fenbeVioRegistration.getConnectionInfo();
                if (connectionInfo != null) {
                    return connectionInfo.server;
                }
            }
        }
        else if (StringUtils.areEqual(variableName, "FenbeVioPort")) {
            if (fenbeVioRegistration != null) {
                ConnectionInfo connectionInfo = fenbeVioRegistration.getConnectionInfo();
                if (connectionInfo != null) {
                    return String.valueOf(connectionInfo.port);
                }
            }
        }
        else if (StringUtils.areEqual(variableName, "Platform")) {
            return "android";
        }
        else if (StringUtils.areEqual(variableName, "AppVer") ||
                StringUtils.areEqual(variableName, "AppVersion") ||
                StringUtils.areEqual(variableName, "ApplicationVersion")) {
            return getLanraRiaVersion();
        }
        else if (StringUtils.areEqual(variableName, "InstallationId")) {
            return Installation.getInstallationId(context);
        }
        // Names set with addVariable and the cached labels are read here. A missing name is logged
        // at verbose level and returned as null, which expandPath treats as unknown and leaves in
        // place.
        String variableValue = variables.get(variableName) ;
        if (variableValue == null) {
            Log.v("Environment", "unknown variable $(" + variableName + ")");
        }
        return variableValue;
    }

    public boolean isExternalStorageRemovable() {
        return environment.isExternalStorageRemovable();
    }

}
