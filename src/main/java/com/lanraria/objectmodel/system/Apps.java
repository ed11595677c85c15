/*
 * Exposes the device's system apps over RPC: lookup, launching, showing, hiding and closing
 * through SystemAppManager, and opening files through content URIs. Packages are installed or
 * updated through Knox application policy, a broadcast to another receiver, or an Android
 * PackageInstaller session. App lookups return Manifest snapshots of AppEntry data. Close, focus
 * and blur listeners wrap a callback ID in a Runnable attached to an app entry, and each is stored
 * with that app's guid so unregistering and dispose can detach the same Runnable.
 */
package com.lanraria.objectmodel.system;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.lanraria.core.ContextProvider2;
import com.lanraria.core.LanraRiaActivity;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.watchdog.WatchdogConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import systemapps.SystemAppManager;

import org.json.JSONObject;

import functional.Pair2;

@RPCInterface( "system.apps" )

public class Apps implements Disposable {

  /**
   * Snapshot copied from an AppEntry at construction; modes is always the single value
   * "systemApp".
   */
  public class Manifest {
    public final String guid;
    public final String name;
    public final String iconUrl;
    public final String largeIconUrl;
    public final String[] modes;

    public Manifest(SystemAppManager.AppEntry appEntry) {
      this.guid = appEntry.getPackageName();
      this.name = appEntry.getLabel();
      this.iconUrl = appEntry.getIconUrl();
      this.largeIconUrl = appEntry.getLargeIconUrl();
      this.modes = new String[] { "systemApp" };
    }
  }

  final SystemAppManager systemAppManager;
  final ContextProvider2 contextProvider;
  final ObjectModel objectModel;
  final MimeTypeMap mimeTypeMap;

  /**
   * Each map is keyed by callback ID and keeps the guid with the Runnable, because detaching
   * requires finding the app entry again.
   */
  HashMap<Integer, Pair2<String, Runnable>> closeListener = new HashMap<>();
  HashMap<Integer, Pair2<String, Runnable>> focusListener = new HashMap<>();
  HashMap<Integer, Pair2<String, Runnable>> blurListener = new HashMap<>();
  public static final int FLAG_RECEIVER_INCLUDE_BACKGROUND = 16777216;

  @Inject
  public Apps(SystemAppManager systemAppManager, MimeTypeMap mimeTypeMap, ContextProvider2 contextProvider2, ObjectModel objectModel) {
    this.systemAppManager = systemAppManager;
    this.mimeTypeMap = mimeTypeMap;
    this.contextProvider = contextProvider2;
    this.objectModel = objectModel;
  }

  /**
   * Returns a Manifest for the first match only, or null when findAppEntries yields nothing.
   */
  public Manifest findByName(String name) {
    for (SystemAppManager.AppEntry app : systemAppManager.findAppEntries(name)) {
      return new Manifest(app);
    }

    return null;
  }

  public Manifest getByGuid(String guid) {
    SystemAppManager.AppEntry app = systemAppManager.findAppEntry(guid);
    if (app != null) {
      return new Manifest(app);
    }

    return null;
  }

  public void closeAll() {
    systemAppManager.closeSystemApps();
  }

  public void show(String guid) {
    systemAppManager.showApp(systemAppManager.findAppEntry(guid));
  }

  public void hide(String guid) {
    systemAppManager.hideApp(systemAppManager.findAppEntry(guid));
  }

  public void close(String guid) {
    systemAppManager.closeApp(systemAppManager.findAppEntry(guid));
  }

  /**
   * Builds a new list on each call from the apps that are launchable at that moment.
   */
  public Iterable<Manifest> getAll() {
    List<Manifest> all = new java.util.ArrayList<>();

    for (SystemAppManager.AppEntry app : systemAppManager.getLaunchableApps()) {
      all.add(new Manifest(app));
    }

    return all;
  }

  public boolean isUsable() {
    return WatchdogConfig.hasUsageStatsPermission(contextProvider.getContext());
  }

  /**
   * Install, uninstall and update go through the Knox EnterpriseDeviceManager application policy
   * and return its boolean result.
   */
  public boolean install(String apkPath, boolean keepData) {
    return EnterpriseDeviceManager.getInstance(contextProvider.getContext()).getApplicationPolicy().installApplication(apkPath, keepData);
  }

  public boolean uninstall(String packageName, boolean keepData) {
    return EnterpriseDeviceManager.getInstance(contextProvider.getContext()).getApplicationPolicy().uninstallApplication(packageName, keepData);
  }

  public boolean update(String packageName) {
    return EnterpriseDeviceManager.getInstance(contextProvider.getContext()).getApplicationPolicy().updateApplication(packageName);
  }

  public void openFile(String file, String mimeType) {
    systemAppManager.launchAllowedUri(
      getUriFromPath(file), mimeType
    );
  }

  public boolean canOpen(String file, String mimeType) {
    return systemAppManager.isAllowedUri(
      getUriFromPath(file), mimeType
    );
  }


  /**
   * The MIME type comes from the URI's extension: a path ending in "report.pdf" gives extension
   * "pdf", which MimeTypeMap maps to "application/pdf". An unknown extension leaves mimeType null.
   */
  public void openFile(String file) {
    Uri uri = getUriFromPath(file);
    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

    systemAppManager.launchAllowedUri(
      uri,mimeType
    );
  }

    /**
     * Builds a FileProvider content URI whose authority is the app's package name followed by
     * ".files". FileProvider throws IllegalArgumentException when the file lies outside its
     * configured paths.
     */
    private Uri getUriFromPath(String path) {
    Context context = contextProvider.getContext();
    return FileProvider.getUriForFile(
      context,
      String.format("%s.files", context.getPackageName()),
      new File(path));
  }


  public boolean canOpen(String file) {
    Uri uri = getUriFromPath(file);
    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

    return systemAppManager.isAllowedUri(
      uri,mimeType
    );
  }

  /**
   * Returns the guid it was given, not anything reported by launchApp.
   */
  public String launch(String guid, JSONObject parameters) {
    systemAppManager.launchApp(systemAppManager.findAppEntry(guid),parameters);
    return guid;
  }

  /**
   * Each stored guid is looked up again to reach the entry holding the listener. Blur maps to hide
   * listeners and focus maps to show listeners.
   */
  @Override
  public void dispose() {
    for (Pair2<String,Runnable> entry : closeListener.values()) {
      systemAppManager.findAppEntry(entry.first).removeCloseListener(entry.second);
    }

    for (Pair2<String,Runnable> entry : blurListener.values()) {
      systemAppManager.findAppEntry(entry.first).removeHideListener(entry.second);
    }

    for (Pair2<String,Runnable> entry : focusListener.values()) {
      systemAppManager.findAppEntry(entry.first).removeShowListener(entry.second);
    }

    closeListener.clear();
    blurListener.clear();
    focusListener.clear();
  }

  @MethodAccessibleUnlicensed
  public void registerCloseListener(final int id, String guid) {
    // The Runnable sends the callback ID with no arguments whenever the entry fires its close
    // listeners.
    Runnable fn = () -> {
      objectModel.sendCallback(id, null );
    };
    var appEntry = systemAppManager.findAppEntry(guid);
    appEntry.addCloseListener(fn);
    var pair = new Pair2<String,Runnable>(guid, fn);
    closeListener.put(id, pair);
  }

  @MethodAccessibleUnlicensed
  public void unregisterCloseListener(final int id, String guid) {
    var pair = closeListener.get(id);
    // Unknown IDs are ignored, so repeated unregister calls have no effect.
    if (pair == null) return;
    systemAppManager.findAppEntry(guid).removeCloseListener(pair.second);
    closeListener.remove(id);
  }

  @MethodAccessibleUnlicensed
  public void registerFocusListener(final int id, String guid) {
    // Focus is wired to the entry's show listener; the blur variant below uses hide listeners.
    Runnable fn = () -> {
      objectModel.sendCallback(id, null );
    };
    var appEntry = systemAppManager.findAppEntry(guid);
    appEntry.addShowListener(fn);
    var pair = new Pair2<String,Runnable>(guid, fn);
    focusListener.put(id, pair);
  }

  @MethodAccessibleUnlicensed
  public void unregisterFocusListener(final int id, String guid) {
    var pair = focusListener.get(id);
    if (pair == null) return;
    systemAppManager.findAppEntry(guid).removeShowListener(pair.second);
    focusListener.remove(id);
  }

  @MethodAccessibleUnlicensed
  public void registerBlurListener(final int id, String guid) {
    Runnable fn = () -> {
      objectModel.sendCallback(id, null );
    };
    var appEntry = systemAppManager.findAppEntry(guid);
    appEntry.addHideListener(fn);
    var pair = new Pair2<String,Runnable>(guid, fn);
    blurListener.put(id, pair);
  }

  @MethodAccessibleUnlicensed
  public void unregisterBlurListener(final int id, String guid) {
    var pair = blurListener.get(id);
    if (pair == null) return;
    systemAppManager.findAppEntry(guid).removeHideListener(pair.second);
    blurListener.remove(id);
  }

  private void addApkToInstallSession(String assetName, PackageInstaller.Session session) throws IOException {
    // Writes the file into a session entry named "package" starting at offset 0, with -1 for a
    // length not known in advance. Try-with-resources closes both streams even when a write fails.
    try (OutputStream packageInSession = session.openWrite("package", 0, -1);
    InputStream packageInAsset = new FileInputStream(assetName)) {
      // Copies in 16 KB chunks; read returns -1 at end of file, which ends the loop.
      byte[] buffer = new byte[16384];
      int n;
      while ((n = packageInAsset.read(buffer)) >= 0) {
        packageInSession.write(buffer, 0, n);
      }
    }
  }

  /**
   * Sends a broadcast carrying the APK path, the keep flag, the target package and activity, and
   * the downgrade permission. Another receiver of this action performs the update, and nothing
   * reports back here.
   */
  public void updateApkWithPhilips(String filePath, boolean isLock, String packageName, String activityName, boolean isAllowDowngrade) {
    Intent intent = new Intent();
    intent.setAction("php.intent.action.UPDATE_APK");
    intent.putExtra("filePath", filePath);
    intent.putExtra("keep"   , isLock);
    intent.putExtra("packageName", packageName);
    intent.putExtra("activityName", activityName);
    intent.putExtra("isAllowDowngrade" , isAllowDowngrade);
    intent.addFlags(FLAG_RECEIVER_INCLUDE_BACKGROUND);
    contextProvider.getContext().sendBroadcast(intent);
  }

  /**
   * Installs an APK through a PackageInstaller session in four steps: create, open, copy the file
   * in, then commit. The commit passes a PendingIntent to LanraRiaActivity that receives the
   * install status. Commit only starts the install, so this method returns before the install
   * finishes.
   */
  public void updateApk(final String filePath) {
    PackageInstaller.Session session = null;
    try {
      Context context = contextProvider.getContext();
      PackageManager packageManager = context.getPackageManager();
      PackageInstaller packageInstaller = packageManager.getPackageInstaller();
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The install reason exists only from API 26, hence the version check.
        params.setInstallReason(PackageManager.INSTALL_REASON_POLICY);
      }

      int sessionId = packageInstaller.createSession(params);
      session = packageInstaller.openSession(sessionId);
      addApkToInstallSession(filePath, session);

      // Create an install status receiver.
      Intent intent = new Intent(context, LanraRiaActivity.class);
      intent.setAction("com.lanraria.online.SESSION_API_PACKAGE_INSTALLED");
      // From API 31 a PendingIntent must state its mutability; it is made mutable so the installer
      // can add status extras to the intent.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
      IntentSender statusReceiver = pendingIntent.getIntentSender();

      // Commit the session (this actually installs it.)
      session.commit(statusReceiver);
    } catch (IOException e) {
      // Abandoning discards the partly written session so it does not linger on the device. IO
      // failures are then rethrown unchecked.
      if (session != null) {
        session.abandon();
      }
      throw new RuntimeException("Couldn't install package", e);
    } catch (RuntimeException e) {
      if (session != null) {
        session.abandon();
      }
      throw e;
    }
  }
}
