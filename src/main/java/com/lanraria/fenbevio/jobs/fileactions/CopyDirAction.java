/*
 * Copies a source directory into the destination directory under a given or derived name, passing
 * the work to CopyDirectoryAsync in the base class.
 */
package com.lanraria.fenbevio.jobs.fileactions;

import strings.StringUtils;

import app.files.PathUtils;

import bolts.CancellationToken;
import bolts.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import validation.ArgumentChecks;

public class CopyDirAction  extends FileActionBase
{
  private final boolean overwrite;
  private final boolean removeReadOnly;
  private final String srcPath;
  private final String destPath;
  private final String newDirNameInDestPath;

  public CopyDirAction(boolean paramOverwrite, boolean pmRemoveReadOnly, String pmSrcPath, String pmDestPath, String pmNewDirNameInDestPath)
    throws FileNotFoundException
  {
    ArgumentChecks.checkNotEmpty(pmSrcPath, "srcPath");
    ArgumentChecks.checkNotEmpty(pmDestPath,"destPath");
    this.overwrite = paramOverwrite;
    this.removeReadOnly = pmRemoveReadOnly;
    this.srcPath = pmSrcPath;
    this.destPath = pmDestPath;
    // Without an explicit name, the source's last path segment is used after trailing separators
    // are trimmed, e.g. "/data/photos/" gives "photos". A path of "/" trims to an empty string,
    // and the check below throws.
    this.newDirNameInDestPath = (pmNewDirNameInDestPath == null ? PathUtils.getFileName(StringUtils.trimEnd(pmSrcPath, File.separator)) : pmNewDirNameInDestPath);
    if (StringUtils.isNullOrEmpty(this.newDirNameInDestPath))
      throw new FileNotFoundException("Directory not found: " + pmSrcPath);
  }

  public Task ExecuteAsync(CancellationToken cancellationToken)
    throws IOException
  {
    // The target is destPath joined with the name, e.g. "/backup" and "photos" copy into
    // "/backup/photos".
    return CopyDirectoryAsync(new File(this.srcPath), new File(this.destPath, this.newDirNameInDestPath), this.overwrite, this.removeReadOnly, cancellationToken);
  }
}
