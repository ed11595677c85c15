/*
 * Declares access to the asset manager and to named private app directories.
 */
package com.lanraria.core;

import android.content.res.AssetManager;

import java.io.File;

public interface AppResources {
    AssetManager getAssets();

    File getDir(String name, int mode);
}
