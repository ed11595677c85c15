/*
 * Abstract base for file actions, each of which returns a bolts Task from ExecuteAsync. Its static
 * helpers copy, move and remove directories. They do the validation and quick cases on the
 * caller's thread, then hand the per-entry work to a background task built on the FileUtils
 * progress methods. CopyFile handles single files, and EnumerateFiles turns a wildcard Paths set
 * into relative file paths.
 */
package com.lanraria.fenbevio.jobs.fileactions;

import bolts.CancellationToken;
import bolts.Task;

import com.esotericsoftware.wildcard.Paths;

import app.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import validation.ArgumentChecks;

public abstract class FileActionBase
{
  private static int FILE_ALREADY_EXISTS = 80;

  public abstract Task ExecuteAsync(CancellationToken cancellationToken) throws IOException;

  /**
   * Throws IOException on the caller's thread when the source is not an existing directory, or
   * when the target exists and pmOverwrite is false; a missing target is created first. A null
   * token is accepted here.
   */
  protected static Task CopyDirectoryAsync(File pmSourceDir, File pmTargetDir, boolean pmOverwrite, boolean pmRemoveReadOnly, CancellationToken cancellationToken)
          throws IOException
  {
    ArgumentChecks.checkNotNull(pmSourceDir, "sourceDir");
    ArgumentChecks.checkNotNull(pmTargetDir, "targetDir");

    if ((!pmSourceDir.exists()) || (!pmSourceDir.isDirectory()))
      throw new IOException("Could not find a part of the path: " + pmSourceDir.getCanonicalPath());
    // With overwrite set, the source is merged into an existing target: source entries are copied
    // in, and target entries absent from the source stay.
    if (!pmTargetDir.exists())
      pmTargetDir.mkdirs();
    else if (!pmOverwrite) {
      throw new IOException( String.format("File '%s' already exists", new Object[] { pmTargetDir }));
    }
    if (cancellationToken != null) {
      cancellationToken.throwIfCancellationRequested();
    }
    // setWritable is only tried when the target is not writable, and its failure aborts before any
    // file is copied.
    if ((pmRemoveReadOnly) && (!pmTargetDir.canWrite()) && (!pmTargetDir.setWritable(true)))
    throw new IOException(String.format("Cannot remove 'read only' from '%s'", pmTargetDir));

    return Task.callInBackground(new Callable() {
                   @Override
                   public Object call() throws Exception {
        // Only direct children are listed here; subdirectories are handed to
        // copyDirectoryWithProgress. A null from list(), which File returns on an I/O error,
        // copies nothing, and the task still succeeds.
        String[] fileNames = pmSourceDir.list();
        if (fileNames != null)
          for (String file : fileNames)
          {
            File sourceFile = new File(pmSourceDir, file);
            File targetFile = new File(pmTargetDir, file);
            if (sourceFile.isFile())
              FileUtils.copyFileWithProgress(sourceFile, targetFile, pmOverwrite, pmRemoveReadOnly, cancellationToken);
            else
              FileUtils.copyDirectoryWithProgress(sourceFile, targetFile, true, pmOverwrite, pmRemoveReadOnly, cancellationToken);
          }
        return null;
                   }
    });
  }

  /**
   * Overwriting is done by deleting an existing destination first, honoring removeReadOnly, so the
   * copy itself is always asked for overwrite=false and removeReadOnly=false.
   */
  protected static void CopyFile(String srcPath, String destPath, boolean overwrite, boolean removeReadOnly, CancellationToken cancellationToken) throws IOException
  {
    ArgumentChecks.checkNotEmpty(srcPath, "sourceFilePath");
    ArgumentChecks.checkNotEmpty(destPath, "destFilePath");

    if ((app.io.FileUtils.fileExists(destPath)) && (overwrite)) {
      FileUtils.deleteFileByPath(destPath, removeReadOnly);
    }
    FileUtils.copyFileWithProgress(new File(srcPath), new File(destPath), false, false, cancellationToken);
  }

  public static String[] EnumerateFiles(String pmPath, boolean pmRecursive, Paths pmPaths)
  {
    return pmPaths.filesOnly().getRelativePaths().toArray(new String[0]);
  }

  /**
   * A missing source passes the first check; if the target is also absent, renameTo then fails and
   * IOException is thrown. Unlike CopyDirectoryAsync, the token must not be null, because it is
   * used unconditionally.
   */
  protected static Task MoveDirectoryAsync(File pmSourceDir, File pmTargetDir, boolean pmOverwrite, boolean pmRemoveReadOnly, CancellationToken cancellationToken)
    throws IOException
  {
    if ((pmSourceDir.exists()) && (!pmSourceDir.isDirectory())) {
      throw new IllegalArgumentException("A directory with the specified name not found. " + pmSourceDir.getCanonicalPath());
    }
    if ((pmTargetDir.exists()) && (!pmTargetDir.isDirectory())) {
      throw new IllegalArgumentException("A file with the specified name found. " + pmTargetDir.getCanonicalPath());
    }
    cancellationToken.throwIfCancellationRequested();
    // An absent target is handled by a single rename on the caller's thread, and a completed task
    // is returned.
    if (!pmTargetDir.exists())
    {
      if (!pmSourceDir.renameTo(pmTargetDir))
        throw new IOException("Failed to move the directory '" + pmSourceDir.getCanonicalPath() + "' to '" + pmTargetDir.getCanonicalPath() + "'.");
      return Task.forResult(null);
    }

    if (!pmOverwrite) {
      throw new IOException("Directory already exists");
    }
    if ((pmRemoveReadOnly) && (!pmTargetDir.canWrite())) {
      pmTargetDir.setWritable(true);
    }

    return Task.callInBackground( () -> {
            String[] fileNames = pmSourceDir.list();
            if (fileNames != null)
                for (String s : fileNames)
                {
                    File sourceFile = new File(pmSourceDir, s);
                    File targetFile = new File(pmTargetDir, s);
                    if (sourceFile.isFile())
                        FileUtils.moveFile(sourceFile, targetFile, pmOverwrite, pmRemoveReadOnly, cancellationToken);
                    else {
                        FileUtils.moveDirectory(sourceFile, targetFile, pmOverwrite, pmRemoveReadOnly, cancellationToken);
                    }
                }
            // The source directory is removed only after every child has been moved; if a move
            // throws, this step is not reached.
            FileUtils.deleteDirectory(pmSourceDir, true, pmRemoveReadOnly);
            return null;
        }
    );
  }

  protected static Task RemoveDirectoryAsync(String directoryPath, boolean recursive, boolean removeReadOnly, CancellationToken cancellationToken) throws IOException {
    ArgumentChecks.checkNotEmpty(directoryPath, "directoryPath");
    return RemoveDirectoryAsync(new File(directoryPath), recursive, removeReadOnly, cancellationToken);
  }

  /**
   * A missing directory counts as already removed and yields a completed task; a non-directory
   * throws. Non-recursive removal runs on the caller's thread with File.delete, which fails on a
   * non-empty directory and then throws IOException. Recursive removal runs in the background,
   * with cancellation checked first when a token is given.
   */
  private static Task RemoveDirectoryAsync(File pmDirectory, boolean recursive, boolean removeReadOnly, CancellationToken cancellationToken) throws IOException
  {
    ArgumentChecks.checkNotNull(pmDirectory, "ak_Directory");

    if (!pmDirectory.exists()) {
      return Task.forResult(null);
    }
    if (!pmDirectory.isDirectory()) {
      throw new IOException("Specified element is not a directory.");
    }
    if ((removeReadOnly) && (!pmDirectory.canWrite()))
    {
      pmDirectory.setWritable(true);
    }

    if (!recursive) {
      if (!pmDirectory.delete()) {
        throw new IOException("Failed to delete the directory.");
      }
      return Task.forResult(null);
    }
    if (cancellationToken != null) {
      cancellationToken.throwIfCancellationRequested();
    }
    return Task.callInBackground( () -> {
                   FileUtils.deleteDirectoryWithProgress(pmDirectory, recursive, removeReadOnly, cancellationToken);
                   return null;
    });
  }
}
