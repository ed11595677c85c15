/*
 * Ensures a directory exists at the given path, doing the work on the caller's thread and
 * returning an already completed task.
 */
package com.lanraria.fenbevio.jobs.fileactions;

import app.files.FileUtils;
import app.io.DirectoryUtils;

import strings.StringUtils;

import bolts.CancellationToken;
import bolts.Task;

import java.io.File;
import java.io.IOException;

import validation.ArgumentChecks;

public class MakeDirAction extends FileActionBase {
    private final boolean overwrite;
    private final boolean removeReadOnly;
    private final String directoryPath;

    public MakeDirAction(boolean paramOverwrite, boolean pmRemoveReadOnly, String pmDirectoryPath) {
        ArgumentChecks.checkNotEmpty(pmDirectoryPath, "directoryPath");
        this.overwrite = paramOverwrite;
        this.removeReadOnly = pmRemoveReadOnly;
        this.directoryPath = pmDirectoryPath;
    }

    public Task ExecuteAsync(CancellationToken cancellationToken)
            throws IOException {
        // An existing directory makes the action a no-op, whatever overwrite says.
        if (!DirectoryUtils.directoryExists(this.directoryPath)) {
            // a file occupying the directory's name is removed when overwriting
            String trimmedPath = StringUtils.trimEndSeparators(this.directoryPath, File.separator);
            if ((this.overwrite) && (app.io.FileUtils.fileExists(trimmedPath))) {
                FileUtils.deleteFileByPath(trimmedPath, this.removeReadOnly);
            }
            // Without overwrite, a file with that name is left in place before createDirectory is
            // called.
            DirectoryUtils.createDirectory(this.directoryPath);
        }
        return Task.forResult(null);
    }
}
