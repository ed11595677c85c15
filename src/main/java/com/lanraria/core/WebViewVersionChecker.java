/*
 * Estimates the installed WebView major version once, at construction, from the version names of
 * three packages. Each later package that passes its threshold overrides the earlier result, so a
 * qualifying Chrome version wins over both WebView packages. If none qualifies, the value stays
 * 36.
 */
package com.lanraria.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.inject.Inject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewVersionChecker {
    /**
     * Captures the first run of digits after any non-digit prefix; for example, a version name
     * 120.0.6099.230 gives 120.
     */
    private final Pattern versionPattern = Pattern.compile("^[^\\d]*(\\d+).*$");

    /**
     * Static, so all instances share the latest result; -1 means no checker has been constructed
     * yet.
     */
    private static int webViewVersion = -1;

    @Inject
    public WebViewVersionChecker(PackageManager packageManager) {
        webViewVersion = 36;

        int com_google_android_webview_version = this.readVersion(packageManager, "com.google.android.webview");
        if (com_google_android_webview_version >= 36) {
            webViewVersion = com_google_android_webview_version;
        }
        int com_android_webview_version = this.readVersion(packageManager, "com.android.webview");
        if (com_android_webview_version >= 36) {
            webViewVersion = com_android_webview_version;
        }
        int com_android_chrome_version = this.readVersion(packageManager, "com.android.chrome");
        if (com_android_chrome_version >= 51) {
            webViewVersion = com_android_chrome_version;
        }
    }

    private int readVersion(PackageManager packageManager, String packageName) {
        try {
            // A package that is not installed, or whose version name contains no digit, yields -1,
            // which fails every threshold above.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            Matcher versionMatcher = versionPattern.matcher(packageInfo.versionName);
            if (!versionMatcher.matches())
                return -1;
            String versionString = versionMatcher.group(1);
            if (versionString == null)
                return -1;
            return Integer.parseInt(versionString);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return -1;
    }

    public int getWebViewVersion() {
        return webViewVersion;
    }
}
