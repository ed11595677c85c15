/*
 * Downloads a file from the job's sender to a local path built from the location and filename
 * arguments. RunMethod validates the arguments, resolves and checks the path, and applies the skip
 * and overwrite rules to any existing file. It then sends a chunked download command that writes
 * into a temporary file. When the command succeeds, the temporary file is renamed onto the
 * destination (or copied and deleted) and given the requested modification time. On failure the
 * temporary file is deleted and the error surfaces as a JobException.
 */
package com.lanraria.fenbevio.jobs;

import strings.StringUtils;

import android.content.Context;

import app.files.FileUtils;
import app.files.PathUtils;

import bolts.Task;

import com.lanraria.objectmodel.system.Environment;
import com.lanraria.fenbevio.client.CommandException;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

import java.io.File;
import java.io.IOException;

import org.joda.time.DateTime;

public class FileDownloadJob extends ClientJobBase {
    private static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.Jobs.FileDownload");
    private Context context;
    private Environment environment;

    public FileDownloadJob(Context context, Environment environment) {
        super("FileDownload");

        if (context == null)
            throw new IllegalArgumentException("context is null");

        if (environment == null)
            throw new IllegalArgumentException("environment is null");

        this.context = context;
        this.environment = environment;
    }

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob suspendNextJob) throws JobException, CommandException {
        if (!GetArguments().containsKey("filename")) {
            throw new JobException(this.GetName(), "Argument \"filename\" missing.", 0, JobResult.IncompleteJobInfo);
        }

        if (!GetArguments().containsKey("location")) {
            throw new JobException(this.GetName(), "Argument \"location\" missing.", 0, JobResult.IncompleteJobInfo);
        }

        boolean skipIfExist = false;

        if (GetArguments().containsKey("skip")) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; every other
            // value means false.
            skipIfExist =  Boolean.parseBoolean(GetArguments().get("skip"));
        }

        boolean overwrite = false;

        if (GetArguments().containsKey("overwrite")) {
            overwrite = Boolean.parseBoolean(GetArguments().get("overwrite"));
        }

        long size = 0;

        if (GetArguments().containsKey("size")) {
            try {
                // size is hexadecimal: "1A" gives 26 and "10000" gives 65536; a missing size stays
                // 0.
                size = Long.parseLong(GetArguments().get("size"), 16);
            } catch (Exception e) {
                throw new JobException(this.GetName(), "Argument \"size\" has wrong format.", 0, JobResult.IncompleteJobInfo);
            }
        }

        DateTime modified = null;

        if (GetArguments().containsKey("modified")) {
            modified = ClientJobBase.DateTimeFromString(GetArguments().get("modified"));
        }

        String filename = GetArguments().get("filename");
        String dstLocation = GetArguments().get("location");

        if (StringUtils.isNullOrEmpty(filename)) {
            throw new JobException("FileDownload", "File name not set.", 0, JobResult.IncompleteJobInfo);
        }

        // The combined path is expanded before the checks, so it only has to be rooted after
        // expansion.
        String finalPath = environment.expandPath(PathUtils.combinePath(dstLocation, filename));

        if (PathUtils.isRelativePath(finalPath))
            throw new JobException(this, "Argument \"path\" must be a rooted path", JobResult.RelativePathRejected);

        if (PathUtils.hasInvalidChars(finalPath))
            throw new JobException(this, "Argument \"path\" contains invalid characters", JobResult.IncompleteJobInfo);

        File dstFile = new File(finalPath);

        try {
            boolean dstFileExists = false;
            // A relative File is resolved against the app context; for an absolute one, missing
            // parent directories are created and the mkdirs outcome is logged.
            if (!dstFile.isAbsolute()) {
                dstFile = FileUtils.getContextFile(this.context, dstFile.getPath());
            } else {
                if (!dstFile.getParentFile().exists())
                    Log.Debug(String.format("Creating dir (Success = %s): %s.", Boolean.toString(dstFile.getParentFile().mkdirs()), dstFile.getParent()));
            }

            dstFileExists = dstFile.exists();
            // skip takes precedence over overwrite: an existing file with skip set ends the job as
            // Completed at once, without downloading.
            if (skipIfExist && dstFileExists) {
                SetState(JobExecutionState.Completed);
                return Task.forResult(true);
            }

            if (dstFileExists && !overwrite) {
                throw new JobException(this.GetName(), "File already exists.", 0, JobResult.FileExists);
            }

            // The existing file is made writable for all users and deleted before the download
            // starts.
            if (overwrite && dstFileExists) {
                dstFile.setWritable(true, false);
                dstFile.delete();
            }

        } catch (JobException e) {
            // A JobException is rethrown as it is, so its specific result, such as FileExists, is
            // not replaced by the generic handler below.
            throw e;
        } catch (Exception e) {
            throw new JobException(this.GetName(), "Error opening file: " + e.getMessage(), 0, JobResult.JobException);
        }

        File tempFile;
        try {
            tempFile = FileUtils.createTempFile(context);
        } catch (IOException e) {
            Log.Debug(e, "FileDownloadJob failed. Exception: " + e.getMessage());
            throw new JobException(this.GetName(), "Could not create temp file: " + e.getMessage(), 0, JobResult.JobException);
        }

        // The factory receives the size, the job index and the temporary file, so fragments land
        // in tempFile rather than at the destination.
        ClientCommandBase command = Connection.CommandFactory.FileDownloadClientCommandV1(size, 0, GetJobIdx(), tempFile);
        final DateTime modifiedCopy = modified;
        final File dstFileCopy = dstFile;
        return Connection.SendCommandAsync(command, GetSenderAddress())
                .onSuccess(t -> {
                    if (!tempFile.renameTo(dstFileCopy)) {
                        try {
                            FileUtils.copyFile(tempFile, dstFileCopy);
                        } catch (IOException e) {
                            throw new JobException(this.GetName(), "Could not copy file to destination folder: " + e.getMessage(), 0, JobResult.CouldNotMoveFile);
                        }
                        tempFile.delete();
                    }
                    if (modifiedCopy != null) {
                        dstFileCopy.setLastModified(modifiedCopy.getMillis());
                    }
                    return true;
                }).continueWithTask(t -> {
                    // On a fault the temporary file is deleted; a JobException from the copy step
                    // is returned unchanged in t, and any other error is wrapped as
                    // JobResult.JobException. Cancellation leaves the state as it is; only success
                    // sets Completed.
                    if (t.isFaulted()) {
                        tempFile.delete();
                        Throwable e = t.getError();
                        if (!(e instanceof JobException)) {
                            throw new JobException(this.GetName(), "Could not download file: " + e.getMessage(), 0, JobResult.JobException);
                        }
                    } else if (t.isCancelled()) {
                        // Do nothing
                    } else {
                        SetState(JobExecutionState.Completed);
                    }

                    return t;
                });
    }
}
