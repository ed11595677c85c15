/*
 * Copies a file, named by a String relative to a base directory, into the app's files directory as
 * autoregistration.config when the importer is applied. Any other object type is ignored.
 */
package com.lanraria.autoconfig;

import android.content.Context;
import android.util.Log;

import app.files.FileUtils;
import app.fenbevio.util.StorageLocations;
import autoconfig.ConfigImporter;

import com.google.inject.Inject;

import java.io.File;

public class FenbeVioHandler implements ConfigImporter {
  Context context;

  @Inject
  public FenbeVioHandler(Context context) {
    this.context = context;
  }

  @Override
  public void apply(File base, Object object) {
    // copy the given file to autoregistration.config
    if (object instanceof String) {
      Log.d("Autoconfig", "Going to import fenbevio");
      File file = new File(base, (String)object);
      // If no files directory is returned, nothing is copied and nothing is logged.
      File dest = StorageLocations.getFilesDir(context, null);
      if (dest != null) {
        dest = new File(dest, "autoregistration.config");

        try {
          File folder = dest.getParentFile();
          // The copy runs only when the parent folder exists or can be created. An exception from
          // the copy is logged, not rethrown.
          if (folder != null)
            if (folder.isDirectory() || folder.mkdirs())
              FileUtils.copyFile(file, dest);
        } catch (Exception e) {
          Log.e("Autoconfig", e.getMessage(), e);
        }
      }
    }
  }
}
