package com.lanraria.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.inject.Inject;

import app.files.FileUtils;
import app.fenbevio.util.ZipExtractor;

import java.io.File;
import java.io.IOException;

/**
 * Extracts the bundled asset zips and native libraries into the files directory on a background
 * thread. A higher versionCode than the one stored triggers a fresh import.
 */
public class NodeAssetsInstaller {

    ContextProvider2 contextProvider;
    PackageInfoProvider packageInfo;
    SharedPreferences prefs;
    boolean importNeeded;
    int assetsVersion;
    final String versionKey = "assets_version";

    @Inject
    public NodeAssetsInstaller(ContextProvider2 contextProvider,
                               PackageInfoProvider packageInfo) {

        this.contextProvider = contextProvider;
        this.packageInfo = packageInfo;

        Context context = this.contextProvider.getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Must run before needsImport(), which compares the stored version against assetsVersion.
        assetsVersion = readVersionCode();
        importNeeded = needsImport();
    }

    private void importAppContent() throws  IOException {
        File filesDir = contextProvider.getContext().getFilesDir();
        File appContent = new File(filesDir,"Content/app/app_0");

        // Extraction happens only when app_0 is absent and can be created. importNeeded is not
        // checked here, so app content is never re-extracted over an existing directory.
        if(appContent.exists() || !appContent.mkdirs())
            return;

        Context context = contextProvider.getContext();
        AssetManager assets = context.getAssets();

        try {
            // An IOException or SecurityException from extraction is swallowed here, so the node
            // libraries are still copied afterwards.
            ZipExtractor.extractZip(assets.open(new File("app.zip").getPath()), appContent.getAbsolutePath());
        }
        catch (IOException | SecurityException i) {
            FileUtils.deleteDirectory(appContent, true, true);
            return;
        }
    }

    private void importAssets() throws IOException {
        File filesDir = contextProvider.getContext().getFilesDir();
        File assets = new File(filesDir, "assets");

        // On a version change the old tree is removed, so the check below sees no directory and
        // extracts again.
        if (importNeeded && assets.exists()) {
            FileUtils.deleteDirectory(assets, true, true);
        }

        // An existing directory counts as current and is left alone.
        if (assets.exists() || (!assets.isDirectory() && !assets.mkdirs())) {
            return;
        }

        Context context = contextProvider.getContext();
        AssetManager assetManager = context.getAssets();

        try {
            ZipExtractor.extractZip(assetManager.open("assets.zip"), assets.getAbsolutePath());
        }
        catch (IOException | SecurityException i) {
            FileUtils.deleteDirectory(assets, true, true);
            throw new IOException(i);
        }
    }

    private void importNodeLibs() throws IOException {
        // Copies libcrypto and libssl from the native library folder into "nodelibs"
        // and marks the copies as executable.

        File filesDir = contextProvider.getContext().getFilesDir();
        File nodeLibDir = new File(filesDir, "nodelibs");

        if (importNeeded && nodeLibDir.exists())
            FileUtils.deleteDirectory(nodeLibDir, true, true);

        if(nodeLibDir.exists() || (!nodeLibDir.isDirectory() && !nodeLibDir.mkdirs()))
            return;

        Context context = contextProvider.getContext();

        File nativeLibDir = new File(context.getApplicationInfo().nativeLibraryDir);
        File libcrypto = new File(nodeLibDir, "libcrypto.so");
        File libssl = new File(nodeLibDir, "libssl.so");

        FileUtils.copyFile(new File(nativeLibDir, "libcrypto.so"), libcrypto);
        FileUtils.copyFile(new File(nativeLibDir, "libssl.so"), libssl);

        libcrypto.setExecutable(true);
        libssl.setExecutable(true);
    }


    /**
     * Returns -1 when the package cannot be found.
     */
    private int readVersionCode() {
        PackageManager pm = packageInfo.get();
        String packageName = packageInfo.getPackageName();

        int currVer = -1;

        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            currVer = info.versionCode;

        } catch (PackageManager.NameNotFoundException expected) { }

        return currVer;
    }

    private boolean needsImport() {
        int oldVer = prefs.getInt(versionKey, -1);

        // A versionCode of 1 or less, including -1 from a failed lookup, forces an import on every
        // start. Otherwise it is forced only when the stored version is older, e.g. stored 5 and
        // current 6.
        return (assetsVersion <= 1) || oldVer < assetsVersion;

    }

    private void saveVersionCode() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(versionKey, assetsVersion);
        editor.apply();

    }

    private class ImportTask extends AsyncTask<Void, Void, Void> {
        private final Runnable callback;

        public ImportTask(Runnable callback) {
            this.callback = callback;
        }

        /**
         * saveVersionCode runs only after all three imports finish without an IOException. If a
         * copy fails, the import is retried on the next start.
         */
        @Override protected Void doInBackground(Void... params) {

            try {
                importAssets();
                importAppContent();
                importNodeLibs();
                saveVersionCode();
            } catch (IOException e) {
                Log.e("NodeJs", "Could not import assets", e);
            }
            return null;
        }

        @Override protected void onPostExecute(Void result) {
            // Runs on the main thread and is called whether or not the import failed.
            callback.run();
        }
    }

    public void importAsync(Runnable onCompletion) {
        new ImportTask(onCompletion).execute();
    }
}
