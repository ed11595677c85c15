package com.lanraria.fenbevio.jobs.fileactions;

import files.FileUtils;
import app.io.DirectoryUtils;
import io.FileChecks;

import bolts.e_2;
import bolts.k_2;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import validation.ArgumentChecks;

public class DeleteFilesAction extends FileActionBase {
    private final boolean removeReadOnly;
    /**
     * The iterator is consumed by the first execution, so a second run deletes nothing.
     */
    private final Iterator<String> files;

    public DeleteFilesAction(boolean pmRemoveReadOnly, Iterator<String> pmFiles) {
        ArgumentChecks.checkNotNull( pmFiles, "srcPath");
        this.removeReadOnly = pmRemoveReadOnly;
        this.files = pmFiles;
    }

    @Override
    public k_2 ExecuteAsync(e_2 pmExecutor) throws IOException {

        return k_2.e(() -> {
                    while (files.hasNext()) {
                        String path = (String) files.next();
                        pmExecutor.c();
                        // A path that is neither a file nor a directory is skipped silently.
                        // Directories are removed together with their contents.
                        if (FileChecks.fileExists(path))
                            FileUtils.deleteFileByPath(path, removeReadOnly);
                        else if (DirectoryUtils.directoryExists(path))
                            FileUtils.deleteDirectoryWithProgress(new File(path), true, removeReadOnly, pmExecutor);
                    }
                    return null;
                }
        );
    }
}
