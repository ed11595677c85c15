package app.io;

import strings.StringUtils;
import validation.ArgumentChecks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DirectoryUtils {

  /**
   * Создаёт новый каталог в заданном пути.
   *
   * @param path путь, по которому необходимо создать директорию. т.е.
   *             "D:\example\dir\new" создаёт каталог new, в теке \dir. <br/>
   * @throws IllegalArgumentException если параметр <b>path</b> пустой;
   * @throws IOException              если по этому пути есть файл или произошла какая-то системная ошибка;
   */
  public static void createDirectory(String path) throws IOException {
    ArgumentChecks.checkNotNull(path, "path");
    if (StringUtils.isEmpty(path)) {
      throw new IllegalArgumentException("path");
    }
    File dir = new File(path);
    // An existing regular file at the path is reported as an error rather than left in place.
    if (dir.exists() && !dir.isDirectory()) {
      throw new IOException("A file with the same name found.");
    } else if (!dir.mkdirs() && !dir.isDirectory()) {
      throw new IOException("Failed to create a directory.");
    }
  }

  /**
   * Определяет, существует ли данный путь на диске и является ли он каталогом.<br/>
   *
   * @param path каталог по которому проверяем, например "C:\dir";<br/>
   * @return true, если данная директория существует, иначе false
   */
  public static boolean directoryExists(String path) {
    ArgumentChecks.checkNotNullArgument(path, "path");
    File dir = new File(path);
    return dir.exists() && dir.isDirectory();
  }

  /**
   * Renames or moves a directory. Both names must be non-null and non-empty, and the source must
   * exist and be a directory.
   */
  public static void renameDirectory(String
                                         sourceDirName,
                                     String destDirName)
      throws IOException {
    ArgumentChecks.checkNotNull(sourceDirName,
        "sourceDirName");
    if (StringUtils.isEmpty(sourceDirName)) {
      throw new IllegalArgumentException("sourceDirName");
    }
    ArgumentChecks.checkNotNull(destDirName,
        "destDirName");
    if (StringUtils.isEmpty(destDirName)) {
      throw new IllegalArgumentException("destDirName");
    }
    File dir1 = new File(sourceDirName);
    if (dir1.exists() && !dir1.isDirectory()) {
      throw new IOException("Specified element is not a directory.");
    } else if (!dir1.exists()) {
      throw new FileNotFoundException("Directory not found.");
    } else if (!dir1.renameTo(new File(destDirName))) {
      throw new IOException("Failed to rename a directory.");
    }
  }
}
