/*
 * Moves one file to an exact destination path. ExecuteAsync runs its checks on the caller's
 * thread, so a directory at the destination throws IOException before any Task exists. It then
 * creates the parent directory and hands the move, with its flags, to FileUtils.moveFileTask.
 */
package com.lanraria.fenbevio.jobs.fileactions;

import app.files.FileUtils;
import app.files.PathUtils;
import app.io.DirectoryUtils;

import bolts.CancellationToken;
import bolts.Task;

import java.io.IOException;

import validation.ArgumentChecks;

public class MoveFileAction extends FileActionBase {

    private final String srcFilePath;
    private final String destFilePath;
    private final boolean overwrite, removeReadOnly;
    private final boolean moveCrossDriveAllowed;

    public MoveFileAction(boolean overwrite, boolean removeReadOnly, boolean moveCrossDriveAllowed,
                          String srcFilePath, String destFilePath) {

        ArgumentChecks.requireNonEmpty(srcFilePath, "srcFilePath");
        ArgumentChecks.requireNonEmpty(destFilePath, "destFilePath");

        this.moveCrossDriveAllowed = moveCrossDriveAllowed;
        this.overwrite = overwrite;
        this.removeReadOnly = removeReadOnly;
        this.srcFilePath = srcFilePath;
        this.destFilePath = destFilePath;
    }

    @Override
    public Task ExecuteAsync(CancellationToken cancellationToken) throws IOException {
        // A file cannot replace a directory that holds the destination name, so this is rejected
        // before any directory is created.
        if (DirectoryUtils.directoryExists(this.destFilePath))
            throw new IOException("A directory with the same name found.");

        // Only the parent is created here; the file itself is left to moveFileTask.
        final String destDir = PathUtils.getDirectoryName(destFilePath);
        if (!DirectoryUtils.directoryExists(destDir))
            DirectoryUtils.createDirectory(destDir);

        return FileUtils.moveFileTask(srcFilePath, destFilePath, moveCrossDriveAllowed,
                overwrite, removeReadOnly, cancellationToken);
    }
}
