package app.io;

import strings.StringUtils;
import validation.ArgumentChecks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtils {

  /**
   * True only for an existing regular file; a directory at the path gives false.
   */
  public static boolean fileExists(String path) {
    ArgumentChecks.checkNotNullArgument(path, "path");
    File file = new File(path);
    return file.exists() && file.isFile();
  }

  /**
   * Renames a file without overwriting. Both names must be non-null and non-empty, and the source
   * must be an existing file.
   */
  public static void renameFile(String sourceFileName, String destFileName)
      throws IOException {
    ArgumentChecks.checkNotNull(sourceFileName,
        "sourceFileName");
    if (StringUtils.isEmpty(sourceFileName)) {
      throw new IllegalArgumentException("sourceFileName");
    }
    ArgumentChecks.checkNotNull(destFileName,
        "destFileName");
    if (StringUtils.isEmpty(destFileName)) {
      throw new IllegalArgumentException("destFileName");
    }
    File file1 = new File(sourceFileName);
    if (file1.exists() && !file1.isFile()) {
      throw new IOException("Specified element is not a directory.");
    } else if (!file1.exists()) {
      throw new FileNotFoundException("File not found.");
    } else {
      var file2 = new File(destFileName);
      // Checked before renaming so that an existing target is never replaced.
      if (file2.exists()) {
        throw new IOException(String.format("The file '%s' already exists", destFileName));
      }
      if (!file1.renameTo(file2)) {
        throw new IOException("Failed to rename a file.");
      }
    }
  }
}
