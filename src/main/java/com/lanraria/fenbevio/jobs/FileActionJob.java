/*
 * Runs one file operation (copy, move, rename, delete or make-directory) chosen from the job
 * arguments. RunMethod first validates and expands the arguments into fields.
 * GetFileActionExecutor then picks a concrete action class depending on whether the source is a
 * directory, a wildcard pattern or a single file. ExecProcAsync starts that action with the token
 * from stopCts and maps its outcome to job state, result and error message. AbortMethod cancels
 * the same token and sets isAborted, so the continuation can tell a requested abort from other
 * cancellation. RunMethod returns once the action finishes or ten seconds pass, whichever comes
 * first.
 */
package com.lanraria.fenbevio.jobs;

import app.io.DirectoryUtils;

import app.io.FileUtils;

import strings.StringUtils;

import android.content.Context;

import app.files.PathUtils;

import bolts.CancellationTokenSource;
import bolts.Task;

import com.esotericsoftware.wildcard.Paths;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.jobs.fileactions.CopyDirAction;
import com.lanraria.fenbevio.jobs.fileactions.CopyFileAction;
import com.lanraria.fenbevio.jobs.fileactions.CopyFilesAction;
import com.lanraria.fenbevio.jobs.fileactions.DeleteFilesAction;
import com.lanraria.fenbevio.jobs.fileactions.FileActionBase;
import com.lanraria.fenbevio.jobs.fileactions.MakeDirAction;
import com.lanraria.fenbevio.jobs.fileactions.MoveDirAction;
import com.lanraria.fenbevio.jobs.fileactions.MoveFileAction;
import com.lanraria.fenbevio.jobs.fileactions.MoveFilesAction;

import functional.Pair2;
import functional.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import validation.ArgumentChecks;

public class FileActionJob extends ClientJobBase {
    public static final String Name = "FileAction";

    private static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.Jobs.FileAction");
    /**
     * Set only by AbortMethod, so the cancellation branch in ExecProcAsync can tell a requested
     * abort from a shutdown.
     */
    private boolean isAborted;
    private String srcPath;
    private String destPath;
    private String newFolderName;
    private FileAction actionType;
    private boolean overwrite;
    private boolean removeReadOnly;
    private boolean moveCrossDriveAllowed;
    /**
     * Shared token source: ExecProcAsync passes its token to the running action, and AbortMethod
     * cancels it.
     */
    private CancellationTokenSource stopCts = new CancellationTokenSource();
    /**
     * Set by RunMethod once the action has been started; AbortMethod does nothing while it is
     * still null.
     */
    private Task<?> runTask = null;
    private Environment environmentDescription;
    private Context context;

    public FileActionJob(Context context, Environment environmentDescription) {
        super(Name);
        ArgumentChecks.requireNotNull(context, "context");
        ArgumentChecks.requireNotNull(environmentDescription, "environmentDescription");
        this.context = context;
        this.environmentDescription = environmentDescription;
    }

    /**
     * Starts the action and attaches a continuation that turns cancellation, failure or success
     * into job state, result and message; the continuation itself returns null.
     */
    private Task ExecProcAsync(FileActionBase action) throws IOException {
        return action.ExecuteAsync(stopCts.getToken())
                .continueWith(t -> {
                    // Both cancellation branches set the Aborted state but leave the result
                    // untouched; only the message depends on isAborted.
                    if (t.isCancelled()) {
                        // the task was aborted
                        if (isAborted) {
                            Log.Info("Action aborted.");
                            SetState(JobExecutionState.Aborted);
                            SetErrorMessage("Job aborted by a request.");
                        }
                        else {
                            Log.Info("File action aborted by shutdown.");
                            SetState(JobExecutionState.Aborted);
                            SetErrorMessage("Job aborted by shutdown.");
                        }
                    } else if (t.isFaulted()) {
                        // A failed action still ends in Completed state; the failure is carried by
                        // JobResult.JobException, error code 0 and the exception message.
                        Throwable e = t.getError();
                        Log.Info(e, "Action {0} failed. Src: {1}. Dst: {2}. Exception: {3}. ", action, srcPath, destPath, e.getMessage());
                        SetResult(JobResult.JobException);
                        SetErrorMessage("File action failed. " + e.getMessage());
                        SetErrorCode(0);
                        SetState(JobExecutionState.Completed);
                    } else {
                        SetState(JobExecutionState.Completed);
                        Log.Info("completed.");
                    }

                    return null;
                });
    }

    private void ExtractParameters() throws JobException {
        // The fields are reset before parsing so values from an earlier run are not kept;
        // removeReadOnly is reassigned from its argument below with default false.
        actionType = FileAction.None;
        srcPath = "";
        destPath = "";
        overwrite = false;
        removeReadOnly = true;

        String actionName = GetArgumentByName("action", null);

        if (actionName == null)
            throw new JobException(this, "Argument \"action\" missing", JobResult.IncompleteJobInfo);

        actionType = ParseAction(actionName);

        if (actionType == FileAction.None)
            throw new JobException(this, String.format("Unknown \"action\"=[%s] in job arguments", actionName), JobResult.InvalidAction);

        // expandPath defaults to "true"; any other value, ignoring case, turns off environment
        // expansion of both path and destpath.
        final String expandPathParam = GetArgumentByName("expandPath", "true", true);
        final boolean shouldExpandPath = expandPathParam.equalsIgnoreCase("true");

        srcPath = GetArgumentAsPathByName("path", null);
        // An empty or missing path becomes the empty string and is never expanded; otherwise it is
        // expanded only when shouldExpandPath is set.
        srcPath = Strings.isEmpty(srcPath) ? Strings.EMPTY : shouldExpandPath ? environmentDescription.expandPath(srcPath) : srcPath;

        destPath = GetArgumentAsPathByName("destpath", null);
        destPath = Strings.isEmpty(destPath) ? Strings.EMPTY : shouldExpandPath ? environmentDescription.expandPath(destPath) : destPath;

        // newDirectoryName is taken as given, never expanded, and may stay null.
        newFolderName = GetArgumentAsPathByName("newDirectoryName", null);

        // Every action except MakeDir needs a non-empty, rooted source path.
        if (actionType != FileAction.MakeDir) {
            if (Strings.isEmpty(srcPath))
                throw new JobException(this, "Argument \"path\" missing", JobResult.IncompleteJobInfo);

            if (PathUtils.isRelativePath(srcPath))
                throw new JobException(this, "Argument \"path\" must be a rooted path", JobResult.RelativePathRejected);
        }
        // Every action except Delete needs a rooted destination without invalid characters;
        // MakeDir uses it as the directory to create.
        if (actionType != FileAction.Delete) {
            if (Strings.isEmpty(destPath))
                throw new JobException(this, "Argument \"destpath\" missing", JobResult.IncompleteJobInfo);

            if (PathUtils.isRelativePath(destPath))
                throw new JobException(this, "Argument \"destpath\" must be a rooted path", JobResult.RelativePathRejected);

            if (PathUtils.hasInvalidChars(destPath))
                throw new JobException(this, "Argument \"destpath\" contains invalid characters", JobResult.IncompleteJobInfo);
        }

        // All three flags default to false; overwrite and RemoveReadOnly accept "true" in any
        // letter case.
        overwrite = GetArgumentByName("overwrite", "false", true).equalsIgnoreCase("true");
        removeReadOnly = GetArgumentByName("RemoveReadOnly", "false", true).equalsIgnoreCase("true");
        moveCrossDriveAllowed = StringUtils.isEqual(GetArgumentByName("allowCrossDriveMoving", "false", true), "true");
    }

    /**
     * Chooses the executor from the shape of the source. A source counts as a directory when its
     * file-name part is empty, as with a trailing separator, or when a directory exists at that
     * path. For Copy, Move and Rename, a directory source gets the Dir actions, a source
     * containing * or ? gets the Files actions over the glob matches, and anything else gets a
     * single-file action. Delete globs only non-directory sources; otherwise it deletes the one
     * path after checking that it exists.
     */
    private static FileActionBase GetFileActionExecutor(FileAction actionType, boolean overwrite, boolean removeReadOnly, boolean moveCrossDriveAllowed,
                                                        String srcPath, String destPath, String newFolderName) throws IOException {
        boolean isFileNameAbsent = StringUtils.isNullOrEmpty(PathUtils.getFileName(srcPath));
        boolean isSrcDir = isFileNameAbsent || DirectoryUtils.directoryExists(srcPath);
        // When true, a single-file copy or move appends the source file name to destPath: source
        // /a/b.txt with destination /c/ gives /c/b.txt, while destination /c/d.txt is used
        // unchanged.
        boolean isDestPathOrDirNameOnly = isSrcDir || StringUtils.isNullOrBlank(PathUtils.getFileName(destPath));

        // Renaming a directory without an explicit new name: the last part of the
        // destination path becomes the new directory name, the rest is the destination directory.
        if (actionType == FileAction.Rename && isSrcDir && StringUtils.isNullOrEmpty(newFolderName)) {
            newFolderName = PathUtils.getFileName(destPath);
            destPath = PathUtils.getDirectoryName(destPath);
        }

        switch (actionType) {
            case Copy:
                if (isSrcDir)
                    return new CopyDirAction(overwrite, removeReadOnly, srcPath, destPath, newFolderName);

                // TryGetGlob fills the Ref with (source, destination) pairs and returns false when
                // the path has no wildcard; it throws when the base directory is missing.
                Ref<Iterator<Pair2<String, String>>> iter = new Ref<>(null);
                if (TryGetGlob(srcPath, destPath, iter))
                    return new CopyFilesAction(overwrite, removeReadOnly, iter.get());

                return new CopyFileAction(overwrite, removeReadOnly, srcPath,
                        GetFullDestinationFileName(srcPath, destPath, isDestPathOrDirNameOnly));
            case Move:
            // Rename shares Move's executors; it differs only in the directory-name split above.
            case Rename:
                if (isSrcDir)
                    return new MoveDirAction(overwrite, removeReadOnly, moveCrossDriveAllowed, srcPath, destPath, newFolderName);

                Ref<Iterator<Pair2<String, String>>> iterMove = new Ref<>(null);
                if (TryGetGlob(srcPath, destPath, iterMove))
                    return new MoveFilesAction(overwrite, removeReadOnly, moveCrossDriveAllowed, iterMove.get());

                return new MoveFileAction(overwrite, removeReadOnly, moveCrossDriveAllowed, srcPath,
                        GetFullDestinationFileName(srcPath, destPath, isDestPathOrDirNameOnly));
            case Delete:
                Ref<Iterator<String>> iterDelete = new Ref<>(null);
                // A directory source skips globbing, even if its name contains wildcard
                // characters.
                if (!isSrcDir && TryGetGlobForDelete(srcPath, iterDelete))
                    return new DeleteFilesAction(removeReadOnly, iterDelete.get());

                // Reached for a literal path or a directory; a path that is neither an existing
                // file nor an existing directory raises FileNotFoundException, which RunMethod
                // maps to JobResult.FileNotFound.
                if(!FileUtils.fileExists(srcPath) && !DirectoryUtils.directoryExists(srcPath)){
                    throw new FileNotFoundException("Source file or directory not found. Path: " + srcPath);
                }

                // The single path is wrapped in a one-element iterator so DeleteFilesAction takes
                // the same input as in the glob case.
                List<String> delList = new ArrayList<>();
                delList.add(srcPath);
                return new DeleteFilesAction(removeReadOnly, delList.iterator());
            case MakeDir:
                return new MakeDirAction(overwrite, removeReadOnly, destPath);
        }

        // Reached only for FileAction.None, which ExtractParameters already rejects.
        throw new IllegalArgumentException("Unexpected file action");
    }

    private static String GetFullDestinationFileName(String sourcePath, String destPath, boolean isDestPathDirOnly) {
        return isDestPathDirOnly ? PathUtils.combinePath(destPath, PathUtils.getFileName(sourcePath)) : destPath;
    }

    /**
     * Maps action names and their aliases to FileAction by exact, case-sensitive match; anything
     * else yields None, which ExtractParameters reports as JobResult.InvalidAction.
     */
    private static FileAction ParseAction(String action) {
        ArgumentChecks.requireNotEmpty(action, "action");

        switch (action) {
            case "copy":
            case "cp":
                return FileAction.Copy;
            case "move":
            case "mv":
                return FileAction.Move;
            case "rename":
            case "ren":
                return FileAction.Rename;
            case "delete":
            case "del":
            case "remove":
            case "rm":
                return FileAction.Delete;
            case "md":
            case "mkdir":
                return FileAction.MakeDir;
            default:
                return FileAction.None;
        }
    }

    private static boolean TryGetGlob(String srcPathWithWildCards, final String destDirectoryPath, Ref<Iterator<Pair2<String, String>>> srcPathAndDestPath) throws FileNotFoundException {
        if (StringUtils.isNullOrBlank(PathUtils.getDirectoryName(srcPathWithWildCards)))
            throw new IllegalArgumentException("srcPathWithWildCards doesn't refer to a valid file path");

        // Without any * or ? the method reports false and leaves the Ref untouched, so the caller
        // falls back to a single-file action.
        int firstWildCard = StringUtils.indexOfAny(srcPathWithWildCards, '*', '?');

        if (firstWildCard == -1)
            return false;

        String normalizedSrcPath;
        final String baseSourcePath = PathUtils.getDirectoryName(srcPathWithWildCards.substring(0, firstWildCard));
        final String pattern = StringUtils.removeLeading(srcPathWithWildCards.substring(baseSourcePath.length()), File.separator);

        if (DirectoryUtils.directoryExists(baseSourcePath))
            normalizedSrcPath = baseSourcePath;
        else
            throw new FileNotFoundException("Source directory doesn't exist. Path: " + baseSourcePath);

        final Paths paths = new Paths();
        paths.glob(normalizedSrcPath, pattern);

        srcPathAndDestPath.set(new Iterator<Pair2<String, String>>() {
            private Iterator<String> iter = paths.iterator();
            // Prefix length to strip from each match: the base path as File normalises it, plus
            // one for the separator; with base /data/in this is 9.
            private int length = new File(baseSourcePath).getPath().length() + 1;

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public void remove() {
                iter.remove();
            }

            @Override
            public Pair2<String, String> next() {
                String srcPath = iter.next();
                String subPath = srcPath.substring(length);
                String dstPath = PathUtils.combinePath(destDirectoryPath, subPath);

                return new Pair2<>(srcPath, dstPath);
            }
        });

        return true;
    }

    private static boolean TryGetGlobForDelete(String srcPathWithWildCards, Ref<Iterator<String>> srcPaths) throws IOException {
        if (StringUtils.isNullOrBlank(PathUtils.getDirectoryName(srcPathWithWildCards)))
            throw new IllegalArgumentException("srcPathWithWildCards doesn't refer to a valid file path");

        int firstWildCard = StringUtils.indexOfAny(srcPathWithWildCards, '*', '?');

        if (firstWildCard == -1)
            return false;

        String normalizedSrcPath;
        final String baseSourcePath = PathUtils.getDirectoryName(srcPathWithWildCards.substring(0, firstWildCard));

        if (StringUtils.isNullOrEmpty(baseSourcePath) || (new File(baseSourcePath).getParent() == null))
            throw new IOException("Delete Action is not allowed on a root directory");

        final String pattern = StringUtils.removeLeading(srcPathWithWildCards.substring(baseSourcePath.length()), File.separator);

        if (DirectoryUtils.directoryExists(baseSourcePath))
            normalizedSrcPath = baseSourcePath;
        else
            throw new FileNotFoundException("Source directory doesn't exist. Path: " + baseSourcePath);

        final Paths paths = new Paths();
        paths.glob(normalizedSrcPath, pattern);

        srcPaths.set(paths.iterator());

        return true;
    }

    /**
     * Cancellation happens only once a run task exists and the token is not yet cancelled, so an
     * early or repeated call does nothing and still returns true.
     */
    @Override
    protected Task<Boolean> AbortMethod() {

        if (runTask != null && stopCts != null && !stopCts.isCancellationRequested()) {
            // isAborted must be set before cancel so the continuation in ExecProcAsync, which
            // reads it on cancellation, reports an abort by request rather than by shutdown.
            isAborted = true;
            stopCts.cancel();
        }

        return Task.forResult(true);
    }

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob iSuspendNextJob) throws JobException {
        // Arguments are checked before the state becomes Running, so invalid input fails the job
        // with a JobException and no Running transition.
        ExtractParameters();
        SetState(JobExecutionState.Running);

        try {
            FileActionBase action = GetFileActionExecutor(actionType, overwrite, removeReadOnly, moveCrossDriveAllowed, srcPath, destPath, newFolderName);
            Log.Info("started. Action {0}. Src: {1}. Dst: {2}.", actionType, srcPath, destPath);
            runTask = ExecProcAsync(action);

        } catch (FileNotFoundException ex) {
            // A missing source, from the Delete existence check or from a glob's base directory,
            // becomes JobResult.FileNotFound with the original message.
            throw new JobException(this, ex.getMessage(), JobResult.FileNotFound);

        } catch (IOException e) {
            // Every other IOException, such as the refused root-directory delete, is also reported
            // as FileNotFound, with a "File action failed." prefix.
            throw new JobException(this, "File action failed. " + e.getMessage(), JobResult.FileNotFound);
        }

        // whenAny completes when the action or a 10 000 ms delay finishes, and the continuation
        // always yields true; a longer action keeps running and reports its end only through the
        // state set in ExecProcAsync.
        return Task.whenAny(Arrays.asList(runTask, Task.delay(10_000)))
                .continueWith(t -> true);
    }

    /**
     * None marks an unrecognised action name and never reaches an executor.
     */
    private enum FileAction {
        Move,
        Rename,
        Copy,
        Delete,
        MakeDir,
        None
    }
}
