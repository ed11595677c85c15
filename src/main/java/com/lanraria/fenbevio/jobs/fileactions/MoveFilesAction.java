/*
 * Moves a sequence of source/destination file pairs one at a time on a background thread. Each
 * pair gets its parent directory, an optional removal of an existing target, and then either
 * copy-then-delete across roots or a rename. The pairs come from a single Iterator held in a
 * field, so running the action consumes it, and a second run finds nothing left to move.
 */
package com.lanraria.fenbevio.jobs.fileactions;

import app.files.FileUtils;
import app.files.PathUtils;
import app.io.DirectoryUtils;

import bolts.CancellationToken;
import bolts.Task;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.Callable;

import validation.ArgumentChecks;

import functional.Pair2;

public class MoveFilesAction extends FileActionBase {

    private final Iterator<Pair2<String, String>> sourceToDestFiles;
    private final boolean overwrite, removeReadOnly;
    private final boolean moveCrossDriveAllowed;

    public MoveFilesAction(boolean overwrite, boolean removeReadOnly, boolean moveCrossDriveAllowed,
                            Iterator<Pair2<String, String>> sourceToDestFiles) {

        ArgumentChecks.requireNonNull(sourceToDestFiles, "sourceToDestFiles");

        this.moveCrossDriveAllowed = moveCrossDriveAllowed;
        this.overwrite = overwrite;
        this.removeReadOnly = removeReadOnly;
        this.sourceToDestFiles = sourceToDestFiles;
    }

    @Override
    public Task ExecuteAsync(final CancellationToken cancellationToken) throws IOException {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Iterator<Pair2<String, String>> it = sourceToDestFiles;
                while (it.hasNext()) {
                    Pair2<String, String> e = it.next();
                    final String srcFilePath = e.first;
                    final String destFilePath = e.second;

                    final String destDir = PathUtils.getDirectoryName(destFilePath);
                    if (!DirectoryUtils.directoryExists(destDir))
                        DirectoryUtils.createDirectory(destDir);

                    // Existing targets are removed only when overwrite is set; otherwise the
                    // existing file is left for the copy or rename to deal with.
                    if (app.io.FileUtils.fileExists(destFilePath) && overwrite) {
                        FileUtils.deleteFileByPath(destFilePath, removeReadOnly);
                    }

                    // The copy comes before the source is deleted, so a failed copy throws out of
                    // the loop with the source still in place.
                    if (moveCrossDriveAllowed && !FileUtils.isSameRoot(srcFilePath, destFilePath)) {
                        FileActionBase.CopyFile(srcFilePath, destFilePath, overwrite, removeReadOnly, cancellationToken);
                        FileUtils.deleteFileByPath(srcFilePath, removeReadOnly);
                    }
                    else {
                        app.io.FileUtils.renameFile(srcFilePath, destFilePath);
                    }

                    // Checked after each pair, so a move already under way finishes and
                    // cancellation takes effect before the next pair.
                    cancellationToken.throwIfCancellationRequested();
                }

                return null;
            }
        });
    }
}
