/*
 * Copies a series of source-to-destination file pairs one at a time on a background task. It
 * creates each destination's parent directory and checks for cancellation between files. The pairs
 * come from a single iterator that execution consumes.
 */
package com.lanraria.fenbevio.jobs.fileactions;

import app.files.PathUtils;
import app.io.DirectoryUtils;

import bolts.CancellationToken;
import bolts.Task;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.Callable;

import validation.ArgumentChecks;

import functional.Pair2;

public class CopyFilesAction  extends FileActionBase
{
  private final boolean overwrite;
  private final boolean removeReadOnly;
  /**
   * Each pair holds the source path in first and the destination path in second.
   */
  private final Iterator<Pair2<String, String>> sourceToDestFiles;

  public CopyFilesAction(boolean paramOverwrite, boolean pmRemoveReadOnly, Iterator<Pair2<String, String>> pmSourceToDestFiles)
  {
    ArgumentChecks.checkNotNull(pmSourceToDestFiles, "sourceToDestFiles");
    this.overwrite = paramOverwrite;
    this.removeReadOnly = pmRemoveReadOnly;
    this.sourceToDestFiles = pmSourceToDestFiles;
  }

  public Task ExecuteAsync(CancellationToken cancellationToken) throws IOException
  {
    return Task.callInBackground(new Callable<Void>()
    {
      public Void call()
        throws Exception
      {
        // Reads the shared field's iterator. A run ended by cancellation or an error leaves it
        // past the last pair taken, and a later ExecuteAsync continues from there; after a
        // complete run nothing is left to copy.
        Iterator<Pair2<String, String>> sourceToDestIt = CopyFilesAction.this.sourceToDestFiles;
        while (sourceToDestIt.hasNext()) {
          Pair2<String, String> sourceToDest = sourceToDestIt.next();
          String destFilePath = sourceToDest.second;
          String srcFilePath = sourceToDest.first;

          String parentDirectory = PathUtils.getDirectoryName(destFilePath);
          if (!DirectoryUtils.directoryExists(parentDirectory)) {
            DirectoryUtils.createDirectory(parentDirectory);
          }
          CopyFilesAction.CopyFile(srcFilePath, destFilePath, CopyFilesAction.this.overwrite, CopyFilesAction.this.removeReadOnly, cancellationToken);
          cancellationToken.throwIfCancellationRequested();
        }
        return null;
      }
    });
  }
}
