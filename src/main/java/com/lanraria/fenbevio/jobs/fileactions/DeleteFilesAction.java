/*
 * Deletes each path from an iterator on a background task: files directly, directories recursively
 * through deleteDirectoryWithProgress, and paths that are neither are skipped.
 */
package com.lanraria.fenbevio.jobs.fileactions;

import app.files.FileUtils;
import app.io.DirectoryUtils;

import bolts.CancellationToken;
import bolts.Task;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import validation.ArgumentChecks;

public class DeleteFilesAction extends FileActionBase {
    private final boolean removeReadOnly;
    private final Iterator<String> files;

    public DeleteFilesAction(boolean pmRemoveReadOnly, Iterator<String> pmFiles) {
        ArgumentChecks.checkNotNull( pmFiles, "srcPath");
        this.removeReadOnly = pmRemoveReadOnly;
        this.files = pmFiles;
    }

    @Override
    public Task ExecuteAsync(CancellationToken cancellationToken) throws IOException {

        return Task.callInBackground(() -> {
                    while (files.hasNext()) {
                        String path = files.next();
                        // Checked after next(), so the path taken when cancellation is noticed is
                        // consumed without being deleted, and a later run starts with the path
                        // after it.
                        cancellationToken.throwIfCancellationRequested();
                        // A path that no longer exists falls through both checks and is ignored.
                        if (app.io.FileUtils.fileExists(path))
                            FileUtils.deleteFileByPath(path, removeReadOnly);
                        else if (DirectoryUtils.directoryExists(path))
                            FileUtils.deleteDirectoryWithProgress(new File(path), true, removeReadOnly, cancellationToken);
                    }
                    return null;
                }
        );
    }
}
