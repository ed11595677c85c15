package com.lanraria.fenbevio.jobs.fileactions;

import bolts.e_2;
import bolts.k_2;

import com.esotericsoftware.wildcard.Paths;

import files.FileUtils;
import io.FileChecks;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import validation.ArgumentChecks;

/**
 * Base class for file actions. The static helpers run their checks in the calling thread and put
 * the bulk work into the returned task.
 */
public abstract class FileActionBase
{
  private static int FILE_ALREADY_EXISTS = 80;

  public abstract k_2 ExecuteAsync(e_2 paramIExecutor) throws IOException;

  /**
   * These checks run before the task is created, so their IOExceptions are thrown by this call
   * itself. An existing target is only accepted when pmOverwrite is set.
   */
  protected static k_2 CopyDirectoryAsync(File pmSourceDir, File pmTargetDir, boolean pmOverwrite, boolean pmRemoveReadOnly, e_2 pmExecutor)
          throws IOException
  {
    ArgumentChecks.checkNotNull(pmSourceDir, "sourceDir");
    ArgumentChecks.checkNotNull(pmTargetDir, "targetDir");

    if ((!pmSourceDir.exists()) || (!pmSourceDir.isDirectory()))
      throw new IOException("Could not find a part of the path: " + pmSourceDir.getCanonicalPath());
    if (!pmTargetDir.exists())
      pmTargetDir.mkdirs();
    else if (!pmOverwrite) {
      throw new IOException( String.format("File '%s' already exists", new Object[] { pmTargetDir }));
    }
    if (pmExecutor != null) {
      pmExecutor.c();
    }
    // Covers only the target directory itself. The per-entry copies receive pmRemoveReadOnly
    // separately.
    if ((pmRemoveReadOnly) && (!pmTargetDir.canWrite()) && (!pmTargetDir.setWritable(true)))
    throw new IOException(String.format("Cannot remove 'read only' from '%s'", pmTargetDir));

    return k_2.e(new Callable() {
                   @Override
                   public Object call() throws Exception {
        e_2 localIExecutor =  pmExecutor;
        // File.list returns null if the directory cannot be read. Then nothing is copied, and the
        // task still finishes without an error.
        String[] fileNames = pmSourceDir.list();
        if (fileNames != null)
          for (String file : fileNames)
          {
            File sourceFile = new File(pmSourceDir, file);
            File targetFile = new File(pmTargetDir, file);
            // Any entry that is not a regular file is copied as a directory.
            if (sourceFile.isFile())
              FileUtils.copyFileWithProgress(sourceFile, targetFile, pmOverwrite, pmRemoveReadOnly, localIExecutor);
            else
              FileUtils.copyDirectoryWithProgress(sourceFile, targetFile, true, pmOverwrite, pmRemoveReadOnly, localIExecutor);
          }
        return null;
                   }
    });
  }

  protected static void CopyFile(String srcPath, String destPath, boolean overwrite, boolean removeReadOnly, e_2 executor) throws IOException
  {
    ArgumentChecks.checkNotEmpty(srcPath, "sourceFilePath");
    ArgumentChecks.checkNotEmpty(destPath, "destFilePath");

    // The copy below runs with overwrite and read-only removal off, so both flags act only through
    // this delete.
    if ((FileChecks.fileExists(destPath)) && (overwrite)) {
      FileUtils.deleteFileByPath(destPath, removeReadOnly);
    }
    FileUtils.copyFileWithProgress(new File(srcPath), new File(destPath), false, false, executor);
  }

  public static String[] EnumerateFiles(String pmPath, boolean pmRecursive, Paths pmPaths)
  {
    return pmPaths.d().j().toArray(new String[0]);
  }

  /**
   * If the target does not exist, the move is a single synchronous rename. Otherwise the entries
   * are merged into the target one by one.
   */
  protected static k_2 MoveDirectoryAsync(File pmSourceDir, File pmTargetDir, boolean pmOverwrite, boolean pmRemoveReadOnly, e_2 pmExecutor)
    throws IOException
  {
    // A source that is a file is rejected here. A missing source passes this check and fails
    // later, at the rename or the listing.
    if ((pmSourceDir.exists()) && (!pmSourceDir.isDirectory())) {
      throw new IllegalArgumentException("A directory with the specified name not found. " + pmSourceDir.getCanonicalPath());
    }
    if ((pmTargetDir.exists()) && (!pmTargetDir.isDirectory())) {
      throw new IllegalArgumentException("A file with the specified name found. " + pmTargetDir.getCanonicalPath());
    }
    pmExecutor.c();
    if (!pmTargetDir.exists())
    {
      if (!pmSourceDir.renameTo(pmTargetDir))
        throw new IOException("Failed to move the directory '" + pmSourceDir.getCanonicalPath() + "' to '" + pmTargetDir.getCanonicalPath() + "'.");
      return k_2.w(null);
    }

    // Merging into an existing target requires overwrite.
    if (!pmOverwrite) {
      throw new IOException("Directory already exists");
    }
    if ((pmRemoveReadOnly) && (!pmTargetDir.canWrite())) {
      pmTargetDir.setWritable(true);
    }

    return k_2.e( () -> {
            String[] fileNames = pmSourceDir.list();
            if (fileNames != null)
                for (String s : fileNames)
                {
                    File sourceFile = new File(pmSourceDir, s);
                    File targetFile = new File(pmTargetDir, s);
                    if (sourceFile.isFile())
                        FileUtils.moveFile(sourceFile, targetFile, pmOverwrite, pmRemoveReadOnly, pmExecutor);
                    else {
                        FileUtils.moveDirectory(sourceFile, targetFile, pmOverwrite, pmRemoveReadOnly, pmExecutor);
                    }
                }
            // The source directory is removed only after all of its entries have been moved.
            FileUtils.deleteDirectory(pmSourceDir, true, pmRemoveReadOnly);
            return null;
        }
    );
  }

  protected static k_2 RemoveDirectoryAsync(String directoryPath, boolean recursive, boolean removeReadOnly, e_2 pmExecutor) throws IOException {
    ArgumentChecks.checkNotEmpty(directoryPath, "directoryPath");
    return RemoveDirectoryAsync(new File(directoryPath), recursive, removeReadOnly, pmExecutor);
  }

  private static k_2 RemoveDirectoryAsync(File pmDirectory, boolean recursive, boolean removeReadOnly, e_2 pmExecutor) throws IOException
  {
    ArgumentChecks.checkNotNull(pmDirectory, "ak_Directory");

    // A missing directory counts as already removed.
    if (!pmDirectory.exists()) {
      return k_2.w(null);
    }
    if (!pmDirectory.isDirectory()) {
      throw new IOException("Specified element is not a directory.");
    }
    if ((removeReadOnly) && (!pmDirectory.canWrite()))
    {
      pmDirectory.setWritable(true);
    }

    // A non-recursive delete succeeds only on an empty directory, because File.delete does not
    // remove contents.
    if (!recursive) {
      if (!pmDirectory.delete()) {
        throw new IOException("Failed to delete the directory.");
      }
      return k_2.w(null);
    }
    if (pmExecutor != null) {
      pmExecutor.c();
    }
    return k_2.e( () -> {
                   FileUtils.deleteDirectoryWithProgress(pmDirectory, recursive, removeReadOnly, pmExecutor);
                   return null;
    });
  }
}
