/*
 * Moves a directory into a destination parent, under a given or derived name. The constructor
 * checks the paths and fixes the target name. ExecuteAsync checks the source again and creates the
 * parent if it is missing. It then takes one of three paths: copy and then delete when cross-root
 * moves are allowed and the roots differ, a plain rename when overwrite is off, or the base
 * class's MoveDirectoryAsync otherwise.
 */
package com.lanraria.fenbevio.jobs.fileactions;

import app.files.FileUtils;
import app.files.PathUtils;
import app.io.DirectoryUtils;

import strings.StringUtils;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import validation.ArgumentChecks;

public class MoveDirAction extends FileActionBase {

    private final String srcPath;
    private final String destParentDirPath;
    private final String newDirNameInDestPath;
    private final boolean overwrite, removeReadOnly;
    private final boolean moveCrossDriveAllowed;

    public MoveDirAction(boolean overwrite, boolean removeReadOnly, boolean moveCrossDriveAllowed,
                         String srcPath, String destParentDirPath, String newDirNameInDestPath) throws FileNotFoundException {

        ArgumentChecks.requireNonEmpty(srcPath, "srcPath");
        ArgumentChecks.requireNonEmpty(destParentDirPath, "destParentDirPath");


        this.moveCrossDriveAllowed = moveCrossDriveAllowed;
        this.overwrite = overwrite;
        this.removeReadOnly = removeReadOnly;
        this.srcPath = srcPath;
        this.destParentDirPath = destParentDirPath;

        // A null name keeps the source's own name. The trailing separator is stripped first, so
        // "/data/photos/" yields "photos" rather than an empty last segment.
        if (newDirNameInDestPath == null) {
            // move to dest dir with same name as source
            newDirNameInDestPath = PathUtils.getFileName(StringUtils.removeTrailingSeparator(srcPath, File.separator));
        }
        this.newDirNameInDestPath = newDirNameInDestPath;

        // The check runs after assignment, so an explicit empty name and a derivation that yields
        // nothing both fail here, at construction, before any file work.
        if (StringUtils.isEmpty(newDirNameInDestPath))
            throw new FileNotFoundException("Directory not found: " + srcPath);
    }

    @Override
    public Task ExecuteAsync(final CancellationToken cancellationToken) throws IOException {

        // Starting from an already finished task puts every check inside a continuation, so a
        // missing source shows up as a faulted Task rather than an exception thrown from
        // ExecuteAsync.
        return Task.<Void>forResult(null)
                .continueWithTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        if (!DirectoryUtils.directoryExists(srcPath)) {
                            throw new FileNotFoundException("Could not find a part of the path: " + srcPath);
                        }

                        if (!DirectoryUtils.directoryExists(destParentDirPath))
                            DirectoryUtils.createDirectory(destParentDirPath);

                        final String destPath = PathUtils.combinePath(destParentDirPath, newDirNameInDestPath);

                        // Move crossdrive
                        if (moveCrossDriveAllowed && !FileUtils.isSameRoot(srcPath, destParentDirPath)) {
                            // This branch needs both the flag and differing roots; when the flag
                            // is false, paths on different roots still take the rename or move
                            // branch below.
                            return CopyDirectoryAsync(new File(srcPath), new File(destPath),
                                    overwrite, removeReadOnly, cancellationToken)
                                    .onSuccess(new Continuation<Void, Void>() {
                                        // onSuccess runs this only when the copy ended without
                                        // fault or cancellation, so the source is deleted only
                                        // after a full copy.
                                        @Override
                                        public Void then(Task<Void> task) throws Exception {
                                            // Delete src dir once the copy is done
                                            FileUtils.deleteDirectoryWithProgress(new File(srcPath),overwrite, removeReadOnly, cancellationToken);
                                            return null;
                                        }
                                    });
                        }
                        else {
                            // Without overwrite, one rename is enough and the result is an already
                            // finished task. With overwrite, the base class's move gets the flags
                            // so existing content can be replaced.
                            if (!overwrite) {
                                DirectoryUtils.renameDirectory(srcPath, destPath);
                                return Task.forResult(null);
                            } else {
                                return MoveDirectoryAsync(new File(srcPath), new File(destPath),
                                        overwrite, removeReadOnly, cancellationToken);
                            }
                        }
                    }
                });
    }
}
