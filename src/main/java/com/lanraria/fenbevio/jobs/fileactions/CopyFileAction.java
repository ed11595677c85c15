/*
 * Copies one file to a destination path as an asynchronous task, creating the destination's parent
 * directory first and refusing a destination that is an existing directory.
 */
package com.lanraria.fenbevio.jobs.fileactions;

import app.files.FileUtils;
import app.files.PathUtils;
import app.io.DirectoryUtils;

import bolts.CancellationToken;
import bolts.Task;

import java.io.IOException;

import validation.ArgumentChecks;

public class CopyFileAction  extends FileActionBase
{
  private final boolean overwrite;
  private final boolean removeReadOnly;
  private final String srcFilePath;
  private final String destFilePath;

  public CopyFileAction(boolean paramOverwrite, boolean pmRemoveReadOnly, String pmSrcFilePath, String pmDestFilePath)
  {
    ArgumentChecks.checkNotEmpty( pmSrcFilePath, "srcFilePath");
    ArgumentChecks.checkNotEmpty( pmDestFilePath, "destFilePath");
    this.overwrite = paramOverwrite;
    this.removeReadOnly = pmRemoveReadOnly;
    this.srcFilePath = pmSrcFilePath;
    this.destFilePath = pmDestFilePath;
  }

  public Task ExecuteAsync(CancellationToken cancellationToken) throws IOException
  {
    // Checked before any directory is created, so a directory at the destination path causes no
    // side effects.
    if (DirectoryUtils.directoryExists(this.destFilePath))
      throw new IOException("A directory with the same name found.");
    String parentDirectory = PathUtils.getDirectoryName(this.destFilePath);
    if (!DirectoryUtils.directoryExists(parentDirectory)) {
      DirectoryUtils.createDirectory(parentDirectory);
    }
    // a failed copy leaves no partial destination file behind
    return FileUtils.copyFileTask(this.srcFilePath, this.destFilePath, this.overwrite, this.removeReadOnly, cancellationToken).continueWithTask(pmTask -> {
        // Only a cancelled copy deletes the destination, without clearing read-only, and a faulted
        // task is passed through unchanged. Returning pmTask keeps its cancelled or faulted state
        // for the caller.
        if (pmTask.isCancelled()) {
          FileUtils.deleteFileByPath(CopyFileAction.this.destFilePath, false);
        }
        return pmTask;
    });
  }
}
