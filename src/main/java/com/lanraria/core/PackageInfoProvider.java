package com.lanraria.core;

import android.content.pm.PackageManager;

/**
 * Supplies the PackageManager and package name through injection for version lookups.
 */
public interface PackageInfoProvider {
    PackageManager get();

    String getPackageName();
}
