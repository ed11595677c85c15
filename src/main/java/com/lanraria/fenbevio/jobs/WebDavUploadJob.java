/*
 * Uploads local files that match configured patterns from a source folder to a WebDAV target
 * folder, as a job that can be resumed. RunMethod reads and checks the job arguments, then starts
 * a worker thread on ExecProc, which runs Upload and turns its outcome into a job state. Upload
 * goes through fileNames in order, starting after the last finished index. After each file, and
 * after each retried failure, it writes that index and the elapsed time without progress back into
 * the job arguments and signals a save, so a later run can continue from there. A shared
 * ManualResetEvent acts as the stop signal: AbortMethod and close set it, and VerifyStopCondition
 * turns it into an OperationAbortedException between steps and during pauses.
 */
package com.lanraria.fenbevio.jobs;

import strings.StringUtils;

import android.content.Context;

import app.files.PathUtils;

import bolts.Task;

import threading.ManualResetEvent;

import com.esotericsoftware.wildcard.Paths;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.webdav.WebDavHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;

import webdav.WebDavResource;

import webdav.WebDavException;

import http.HttpStatus;

import validation.ArgumentChecks;

import webdav.WebDavClient;

public class WebDavUploadJob extends PersistentJob {
    public static final String Name = "WebDavUpload";
    private static ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.Jobs.WebDavUploadJob");
    /**
     * Pause before retrying the same file after an HTTP 401 or 503, or an unknown host;
     * VerifyStopCondition ends the pause early by throwing if a stop is requested.
     */
    private static final Duration PauseOnWebException = Duration.standardMinutes(5L);
    /**
     * Set only by AbortMethod, so ExecProc can tell a requested abort from a stop caused by close,
     * which leaves the job state alone so the job can continue later.
     */
    private boolean isAborted;
    private final ManualResetEvent stopEvent;
    private Context context;
    private Thread execThread;
    private String sourceLocation;
    private Environment environment;
    private WebDavHelper webDavHelper;
    private String[] fileNames;
    private String baseWebDavDestinationFolder;
    private boolean keepDirectoryStucture;
    private boolean cleanTargetFolder;
    private boolean overwrite;
    private boolean ignoreTimeWindow;
    private boolean skipFailedFiles;
    private Duration jobTimeout;
    private boolean timeoutIsRelativeToLastReceivedByte;
    /**
     * Index into fileNames of the last finished file, with -1 meaning none; it is persisted as
     * LastProcessedFileIndex.
     */
    private int uploadedFileIndex;
    private boolean started;
    /**
     * Elapsed time taken from the timeout strategy; it is persisted in whole seconds as
     * TimeWOProgress and used to seed the strategy when a run resumes.
     */
    private Duration timeWithoutProgress;

    public WebDavUploadJob(Context context, Environment env, WebDavHelper webDavHelper) {
        super("WebDavUpload");
        this.timeWithoutProgress = Duration.ZERO;
        ArgumentChecks.notNull(context, "context");
        ArgumentChecks.notNull(env, "env");
        ArgumentChecks.notNull(webDavHelper, "webDavHelper");
        this.context = context;
        this.environment = env;
        this.webDavHelper = webDavHelper;
        this.stopEvent = new ManualResetEvent(false);
        this.started = false;
    }

    @Override
    public boolean IsStartedAfterLoad() {
        return this.started;
    }

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob suspender) throws JobException {
        this.started = true;
        this.ExtractParameters();
        this.SetState(JobExecutionState.Running);
        // The upload runs on its own thread. RunMethod waits up to 10 seconds for it, then returns
        // true whether or not it has finished. The real outcome is reported later through SetState
        // in ExecProc, and an interrupted join is ignored.
        this.execThread = new Thread(this::ExecProc, "WebDavUpload");
        this.execThread.start();

        try {
            this.execThread.join(10000L);
        } catch (InterruptedException e) {
        }

        return Task.forResult(true);
    }

    @Override
    protected Task<Boolean> AbortMethod() {
        // The stop is only signalled once a worker thread exists; before RunMethod there is
        // nothing to stop, and isAborted stays false.
        if(this.execThread != null) {
            this.isAborted = true;
            this.stopEvent.set();
        }

        return Task.forResult(true);
    }

    @Override
    public void close() {
        // Sets the stop without setting isAborted, so ExecProc logs that the upload will be
        // continued later and leaves the state unchanged. It then waits up to 30 seconds for the
        // worker to finish.
        this.stopEvent.set();

        if(this.execThread != null) {
            try {
                this.execThread.join(30000L);
            } catch (InterruptedException e) {
            }
        }

        super.close();
    }

    private void ExecProc() {
        try {
            Log.Info("Upload started.");
            this.Upload();
            this.SetState(JobExecutionState.Completed);
            Log.Info("Upload completed.");
        } catch (WebDavDownloadJob.OperationAbortedException | InterruptedException e) {
            if(this.isAborted) {
                Log.Info("Download aborted.");
                this.SetState(JobExecutionState.Aborted);
                this.SetErrorMessage("Job aborted by a request.");
            } else {
                Log.Info("Upload aborted and will be continued later.");
            }
        } catch (Throwable e) {
            Log.Info(e, "Upload failed. Exception: {0}.", new Object[]{e.getMessage()});
            this.SetResult(JobResult.JobException);
            this.SetErrorMessage("Upload failed: " + e.getMessage());
            this.SetErrorCode(0);
            this.SetState(JobExecutionState.Completed);
        }

    }

    /**
     * Each failed check throws a JobException with its own result. A blank source gives
     * IncompleteJobInfo and a relative source gives RelativePathRejected. A missing source or no
     * matching files gives FileNotFound, and a DeleteAll on the root target or a bad TimeoutInSec
     * gives IncompleteJobInfo. The file list is rebuilt on every run, so a resumed index points
     * into the newly built list.
     */
    private void ExtractParameters() throws JobException {
        // expandPath defaults to true and controls environment expansion of both the source folder
        // and the target folder.
        boolean expandPath = this.GetArgumentByName("expandPath", "true", true).equalsIgnoreCase("true");
        this.sourceLocation = this.GetArgumentAsPathByName("BaseSourceFolder", null);
        if(!StringUtils.isBlank(this.sourceLocation)) {
            if(expandPath) {
                this.sourceLocation = this.environment.expandPath(this.sourceLocation);
            }

            if(PathUtils.isRelativePath(this.sourceLocation)) {
                throw new JobException(this, "Argument \"BaseSourceFolder\" must be a rooted path", JobResult.RelativePathRejected);
            } else {
                try {
                    File fin = new File(this.sourceLocation);
                    fin = fin.getCanonicalFile();
                    this.sourceLocation = fin.getPath();
                } catch (IOException e) {
                    throw new JobException(this.GetName(), "Source directory is not valid. Directory: " + this.sourceLocation, JobResult.IncompleteJobInfo);
                }

                File canonicalSource = new File(this.sourceLocation);
                if(!canonicalSource.exists()) {
                    throw new JobException(this.GetName(), "Source directory doesn't exist. Directory: " + this.sourceLocation, JobResult.FileNotFound);
                } else {
                    // The default "*" matches every file directly inside the source folder.
                    String filePatterns = this.GetArgumentByName("FileNames", "*", true);
                    boolean recursive = this.GetArgumentByName("Recursive", "false", true).equalsIgnoreCase("true");
                    String seperator = this.GetArgumentByName("FileNamesDelimiter", ";");
                    this.fileNames = FileNamesFromPatterns(this.sourceLocation, filePatterns, recursive, seperator);
                    if(this.fileNames.length == 0) {
                        throw new JobException(this.GetName(), "Upload failed. No file match found", JobResult.FileNotFound);
                    } else {
                        this.baseWebDavDestinationFolder = this.GetArgumentByName("BaseTargetFolder", "", true);
                        if(!StringUtils.isBlank(this.baseWebDavDestinationFolder)) {
                            // The target becomes a relative URL path that ends in a slash. For
                            // example, " \backup\daily" is trimmed, its backslashes become forward
                            // slashes, the leading slash is stripped, and a trailing slash is
                            // added, giving "backup/daily/".
                            this.baseWebDavDestinationFolder = NormalizeToUrl(expandPath ? this.environment.expandPath(this.baseWebDavDestinationFolder) : this.baseWebDavDestinationFolder, false, true);
                        }

                        this.keepDirectoryStucture = this.GetArgumentByName("KeepDirectoryStructure", "false", true).equalsIgnoreCase("true");
                        this.cleanTargetFolder = this.GetArgumentByName("DeleteAll", "false", true).equalsIgnoreCase("true");
                        // Removing every slash leaves a blank string when the target is empty or
                        // only separators, that is, the server root, and cleaning the root is
                        // refused.
                        String url = this.baseWebDavDestinationFolder.replace("\\", "").replace("/", "");
                        if(this.cleanTargetFolder && StringUtils.isBlank(url)) {
                            throw new JobException(this.GetName(), "It\'s not allowed to clean the root WebDAV folder.", JobResult.IncompleteJobInfo);
                        } else {
                            this.overwrite = this.GetArgumentByName("Overwrite", "false", true).equalsIgnoreCase("true");
                            this.ignoreTimeWindow = this.GetArgumentByName("IgnoreTimeWindow", "false", true).equalsIgnoreCase("true");
                            this.skipFailedFiles = this.GetArgumentByName("IgnoreIndividualFileErrors", "false", true).equalsIgnoreCase("true");
                            this.timeoutIsRelativeToLastReceivedByte = this.GetArgumentByName("TimeoutIsRelativeToLastReceivedByte", "false", true).equalsIgnoreCase("true");
                            // Defaults to 86400 seconds, which is one day.
                            String timeoutInSec = this.GetArgumentByName("TimeoutInSec", "86400", true);

                            try {
                                this.jobTimeout = Duration.standardSeconds(Integer.parseInt(timeoutInSec));
                            } catch (Exception e) {
                                throw new JobException(this.GetName(), "Could not parse \'TimeoutInSec\' value \'" + timeoutInSec + "\' as int.", JobResult.IncompleteJobInfo);
                            }

                            // These two keys are written back by SavePersistantState. The
                            // defaults, -1 and 0, mean a fresh start.
                            this.uploadedFileIndex = Integer.parseInt(this.GetArgumentByName("LastProcessedFileIndex", "-1", true));
                            this.timeWithoutProgress = Duration.standardSeconds(Long.parseLong(this.GetArgumentByName("TimeWOProgress", "0", true)));
                        }
                    }
                }
            }
        } else {
            throw new JobException(this.GetName(), "Argument \"BaseSourceFolder\" missing or empty", JobResult.IncompleteJobInfo);
        }
    }

    /**
     * Without wildcards and without recursion, the patterns are taken as literal relative names
     * and are not checked on disk here; Upload throws for a name that does not exist. Otherwise
     * each pattern is matched against rootDir with the wildcard Paths library, as a glob, or as a
     * regex when recursive.
     */
    public static String[] FileNamesFromPatterns(String rootDir, String filePatterns, boolean recursive, String separator) {
        if(!filePatterns.contains("*") && !filePatterns.contains("?") && !recursive) {
            List<String> result = new ArrayList<>();
            String[] patterns = StringUtils.split(filePatterns, separator);

            for(String pattern : patterns) {
                // For example, "\sub\a.txt/" becomes "sub/a.txt". Entries that are blank after
                // this normalization are dropped.
                pattern = NormalizeToUrl(pattern, false, false);
                if(!StringUtils.isBlank(pattern)) {
                    result.add(pattern);
                }
            }

            return result.toArray(new String[0]);
        } else {
            Paths paths = new Paths();
            String[] patterns = StringUtils.split(filePatterns, separator);

            for(String pattern : patterns) {
                if(recursive) {
                    // Leading slashes are stripped and backslashes become forward slashes before
                    // the glob is converted. The prefix lets any number of leading directory
                    // segments match, with either separator, and each "/" in the converted pattern
                    // also accepts either separator, so files at any depth match.
                    String regexPattern = "([^/\\\\]*[/\\\\])*" + WebDavDownloadJob.convertGlobToRegex(StringUtils.stripStart(pattern.trim().replace("\\", "/"), "\\/")).replace("/", "[\\\\/]");
                    paths.regex(rootDir, regexPattern);
                } else {
                    paths.glob(rootDir, pattern);
                }
            }

            // Directories are dropped, and the paths that remain are relative to rootDir.
            return paths.filesOnly().getRelativePaths().toArray(new String[0]);
        }
    }

    private void Upload() throws Throwable {
        // The strategy starts from the persisted time without progress, so a resumed job goes on
        // counting instead of starting from zero.
        WebDavDownloadJob.OperationTimeoutStrategy timeoutStrategy = new WebDavDownloadJob.OperationTimeoutStrategy(this.jobTimeout, this.timeoutIsRelativeToLastReceivedByte, this.timeWithoutProgress);
        String destinationServerPath = this.webDavHelper.getHttpRootUrl();
        // The base folder is either empty or ends in "/", so appending an encoded relative file
        // name gives the file's URL.
        String destinationServerUrl = destinationServerPath + WebDavHelper.EncodeFileNameToUrl(this.baseWebDavDestinationFolder);
        // The base folder is checked once per run, on the first attempt that gets that far; a
        // failure before the flag is cleared makes the retry check it again.
        boolean insureFolderExists = true;
        // When resuming, the target of the interrupted file may be incomplete and is removed first.
        boolean deleteInterruptedFile = this.uploadedFileIndex >= 0;
        // Cleaning happens only on a fresh start, since on a resumed run it would delete files
        // already uploaded.
        boolean cleanFolder = this.cleanTargetFolder && this.uploadedFileIndex < 0;
        WebDavClient client = this.webDavHelper.CreateWebDavClient();
        // For example, a stored index of -1 starts at 0, and a stored index of 4 starts at 5.
        int j = Math.max(0, this.uploadedFileIndex + 1);

        while(j < this.fileNames.length) {
            String source = this.fileNames[j];
            File sourceFile = new File(this.sourceLocation, source);
            // A missing source file throws before any stop check. ExecProc reports it as a
            // failure.
            if(!sourceFile.exists()) {
                throw new IOException(MessageFormat.format("File not found \"{0}\"", sourceFile.getCanonicalPath()));
            }

            this.VerifyStopCondition();
            // With KeepDirectoryStructure, "sub/a.txt" goes to base + "sub/a.txt"; without it, the
            // file goes to base + "a.txt".
            String targetFileUrl = destinationServerUrl + WebDavHelper.EncodeFileNameToUrl(this.keepDirectoryStucture ? source : PathUtils.getFileName(source));
            // The file's parent directory, for example "sub" for "sub/a.txt", relative to the base
            // URL, so that it can be created before the PUT.
            String targetUrl = this.keepDirectoryStucture ? WebDavHelper.EncodeFileNameToUrl((new File(source)).getParent()) : "";
            // Makes the waiting-for-window message appear once per file rather than on every
            // pause.
            Ref<Boolean> firstWait = new Ref(Boolean.valueOf(true));

            // Retries the same file. It breaks after a success and continues after transient
            // failures or while outside the time window.
            while(true) {
                this.UpdateArguments(timeoutStrategy);
                // Exceptions from the window check are thrown outside the try below, so they leave
                // Upload without a state save.
                if(!this.WaitForDownloadTimeWindow(timeoutStrategy, firstWait)) {
                    continue;
                }

                try {
                    try {
                        if(insureFolderExists) {
                            this.InsureWebDavFolderExists(client, destinationServerPath, WebDavHelper.EncodeFileNameToUrl(this.baseWebDavDestinationFolder));
                            insureFolderExists = false;
                        }

                        if(cleanFolder) {
                            Log.Info("Cleaning the target folder \"{0}\"", new Object[]{this.baseWebDavDestinationFolder});
                            String folderUrl = destinationServerPath + WebDavHelper.EncodeFileNameToUrl(this.baseWebDavDestinationFolder);
                            this.CleanTargetFolder(client, folderUrl);
                            cleanFolder = false;
                        }

                        // Only the first file of a resumed run is affected, because the flag is
                        // cleared after the delete succeeds.
                        if(deleteInterruptedFile) {
                            DeleteFileIfExist(client, targetFileUrl);
                            deleteInterruptedFile = false;
                        }

                        this.InsureWebDavFolderExists(client, destinationServerUrl, targetUrl);
                        // Without Overwrite, an existing target makes UploadFile either skip the
                        // file or throw.
                        if(this.overwrite) {
                            DeleteFileIfExist(client, targetFileUrl);
                        }

                        this.UploadFile(client, sourceFile, targetFileUrl);
                        timeoutStrategy.UpdateProgress();
                        // The index is recorded only after UploadFile returns, which includes
                        // files it skipped.
                        this.uploadedFileIndex = j;
                    } catch (WebDavDownloadJob.OperationAbortedException | InterruptedException e) {
                        throw e;
                    } catch (WebDavException e) {
                        Log.Info(e, "Failed to upload the file: {0} to \"{1}\". Exception: {2}", new Object[]{sourceFile.getCanonicalPath(), targetFileUrl, e.getMessage()});
                        // Only 401 and 503 are retried, after the pause, with the state saved
                        // first; any other WebDAV status ends the job.
                        if(e.getStatusCode() != HttpStatus.Unauthorized.getCode() && e.getStatusCode() != HttpStatus.ServiceUnavailable.getCode()) {
                            throw e;
                        }

                        this.VerifyStopCondition(PauseOnWebException);
                        this.timeWithoutProgress = timeoutStrategy.PastTime();
                        this.SavePersistantState();
                        continue;
                    } catch (IOException e) {
                        Log.Info(e, "Failed to upload the file: {0} to \"{1}\". Exception: {2}", new Object[]{sourceFile.getCanonicalPath(), targetFileUrl, e.getMessage()});
                        // Only an unknown host is treated as transient among IO failures; every
                        // other IOException ends the job.
                        if(e instanceof UnknownHostException) {
                            this.VerifyStopCondition(PauseOnWebException);
                        } else {
                            throw e;
                        }

                        this.timeWithoutProgress = timeoutStrategy.PastTime();
                        this.SavePersistantState();
                        continue;
                    } catch (Exception e) {
                        // The cause is rethrown when there is one, so the job's error message
                        // shows the underlying failure.
                        Throwable cause = e.getCause();
                        if(cause == null) {
                            cause = e;
                        }

                        Log.Info(e, "Failed to upload the file: {0} to \"{1}\"\'. Job aborted. Exception: {2}", new Object[]{sourceFile.getCanonicalPath(), targetFileUrl, cause.getMessage()});
                        throw cause;
                    }
                } catch (Throwable e) {
                    this.timeWithoutProgress = timeoutStrategy.PastTime();
                    this.SavePersistantState();
                    throw e;
                }

                this.timeWithoutProgress = timeoutStrategy.PastTime();
                this.SavePersistantState();
                ++j;
                break;
            }
        }

    }

    private void UpdateArguments(WebDavDownloadJob.OperationTimeoutStrategy timeoutStrategy) {
        // Saves only when the whole-second value changes. For example, stored 12s and a strategy
        // at 12.8s both give 12, so nothing is saved; at 13.1s the state is saved.
        if((int)this.timeWithoutProgress.getStandardSeconds() != (int)timeoutStrategy.PastTime().getStandardSeconds()) {
            this.timeWithoutProgress = timeoutStrategy.PastTime();
            this.SavePersistantState();
        }

    }

    private void SavePersistantState() {
        // Writes the same keys that ExtractParameters reads, so the next run resumes from these
        // values.
        this.GetArguments().put("LastProcessedFileIndex", Integer.toString(this.uploadedFileIndex));
        this.GetArguments().put("TimeWOProgress", Long.toString(this.timeWithoutProgress.getStandardSeconds()));
        synchronized(this.stopEvent) {
            this.SignalSaveState();
        }
    }

    /**
     * Returns true when uploading may go ahead. Outside the window it pauses up to 300 seconds and
     * returns false, and the caller loops. A timeout or a window that is too short throws, which
     * ends the job.
     */
    private boolean WaitForDownloadTimeWindow(WebDavDownloadJob.OperationTimeoutStrategy timeoutStrategy, Ref<Boolean> firstWait) throws Exception {
        if(timeoutStrategy.IsTimeout()) {
            throw new Exception("Download aborted by timeout.");
        } else {
            WebDavHelper.DownloadTimeInfo downloadTimeInfo = this.getDownloadTimeInfo();
            if(downloadTimeInfo.hasSmallDownloadTime()) {
                throw new Exception("Configured download time is too short.");
            } else if(!downloadTimeInfo.canStartDownload()) {
                // The flag is shared across calls for one file, so the message is logged only on
                // the first pause.
                if(firstWait.get().booleanValue()) {
                    Log.Info("WebDavDownloadJob: Waiting for download time.");
                }

                firstWait.set(Boolean.valueOf(false));
                this.VerifyStopCondition(Duration.standardSeconds(300L));
                timeoutStrategy.UpdateProgress();
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * A blank directoryPath does nothing. Otherwise, when the full URL is missing, each segment is
     * created in turn from the top. For "a/b", the parent chain gives ["b", "a"], so base + "a/"
     * and then base + "a/b/" are checked and created. Any segment that already exists must be a
     * directory.
     */
    private void InsureWebDavFolderExists(WebDavClient client, String baseWebDavAddress, String directoryPath) throws IOException {
        if(!StringUtils.isBlank(directoryPath)) {
            String webDavDirectoryUrl = baseWebDavAddress + directoryPath;
            if(!client.exists(webDavDirectoryUrl)) {
                File directory = new File(directoryPath);
                List<String> directories = new ArrayList<>();

                for(File dir = directory; dir != null; dir = dir.getParentFile()) {
                    directories.add(dir.getName());
                }

                for(int size = directories.size(); size > 0; --size) {
                    baseWebDavAddress = baseWebDavAddress + directories.get(size - 1) + "/";
                    if(!client.exists(baseWebDavAddress)) {
                        client.createDirectory(baseWebDavAddress);
                    } else {
                        // The first entry of the listing is taken as the resource at that URL
                        // itself.
                        WebDavResource resource = client.list(baseWebDavAddress).get(0);
                        if(!resource.isDirectory()) {
                            throw new IOException("Could not create directory. A file with the same name already exists. Name: " + resource.getName());
                        }
                    }
                }
            } else {
                WebDavResource resource = client.list(webDavDirectoryUrl).get(0);
                if(!resource.isDirectory()) {
                    throw new IOException("Could not create directory. A file with the same name already exists. Name: " + resource.getName());
                }
            }

        }
    }

    /**
     * An existing target is skipped when IgnoreIndividualFileErrors is set and otherwise fails
     * with an IOException that ends the job. A failed PUT is skipped only for statuses other than
     * 401 and 503; those are always rethrown so Upload can pause and retry.
     */
    private void UploadFile(WebDavClient client, File sourceFile, String targetFileUrl) throws IOException {
        if(client.exists(targetFileUrl)) {
            if(this.skipFailedFiles) {
                Log.Debug("Upload skipped for the file  (File already exists): {0}", new Object[]{sourceFile.getAbsolutePath()});
            } else {
                throw new IOException(MessageFormat.format("File already exists \"{0}\"", targetFileUrl));
            }
        } else {
            try {
                Log.Debug("Uploading the file: {0}", new Object[]{sourceFile.getAbsolutePath()});
                client.put(targetFileUrl, sourceFile, null);
                Log.Debug("Uploaded the file: {0}", new Object[]{sourceFile});
            } catch (WebDavException e) {
                Log.Debug("Failed to upload the file: {0}. Status: {1}. Description: {2}", new Object[]{sourceFile.getAbsolutePath(), e.getStatusCode(), e.getMessage()});
                if(this.skipFailedFiles && e.getStatusCode() != HttpStatus.Unauthorized.getCode() && e.getStatusCode() != HttpStatus.ServiceUnavailable.getCode()) {
                    Log.Debug("Upload skipped for the file: {0}.", new Object[]{sourceFile.getAbsolutePath()});
                } else {
                    throw e;
                }
            }
        }

    }

    /**
     * Goes depth first: each subfolder is emptied by the recursive call before it is deleted
     * itself, and the stop signal is checked before every delete.
     */
    private void CleanTargetFolder(WebDavClient client, String remoteFolderUrl) throws IOException, WebDavDownloadJob.OperationAbortedException, InterruptedException, URISyntaxException {
        this.VerifyStopCondition();
        if(client.exists(remoteFolderUrl)) {
            List<WebDavResource> resources = client.list(remoteFolderUrl);

            // the first entry is the folder itself
            for(int i = 1; i < resources.size(); ++i) {
                WebDavResource r = resources.get(i);
                // Listing paths are taken as server-absolute, so they are joined to the scheme and
                // authority of the root URL rather than to the base folder.
                String fileUrl = this.expandServerPath(r.getPath());
                if(r.isDirectory()) {
                    this.CleanTargetFolder(client, fileUrl);
                }

                this.VerifyStopCondition();
                DeleteFolderOrFile(client, fileUrl);
            }
        }

    }

    private static void DeleteFolderOrFile(WebDavClient client, String url) throws IOException {
        client.delete(url);
    }

    /**
     * Refuses to delete a directory found at a file's URL; an empty listing deletes nothing.
     */
    private static void DeleteFileIfExist(WebDavClient client, String url) throws IOException {
        if(client.exists(url)) {
            List<WebDavResource> resources = client.list(url);
            if(!resources.isEmpty()) {
                WebDavResource r = resources.get(0);
                if(r.isDirectory()) {
                    throw new IOException("Directory with the same name found. Name: " + r.getName());
                }

                DeleteFolderOrFile(client, url);
            }
        }

    }

    private void VerifyStopCondition() throws WebDavDownloadJob.OperationAbortedException, InterruptedException {
        this.VerifyStopCondition(Duration.ZERO);
    }

    private void VerifyStopCondition(Duration pause) throws WebDavDownloadJob.OperationAbortedException, InterruptedException {
        // With a zero pause this is only a check. Otherwise it waits up to the pause, and throws
        // if the stop event is set.
        if(this.stopEvent.waitOne(pause.getMillis())) {
            throw new WebDavDownloadJob.OperationAbortedException();
        }
    }

    private String expandServerPath(String pathInRepository) throws URISyntaxException {
        String rootUrl = this.webDavHelper.getHttpRootUrl();
        URI rootUrlAsUri = new URI(rootUrl);
        URI authTargetAddress = new URI(rootUrlAsUri.getScheme(), rootUrlAsUri.getUserInfo(), rootUrlAsUri.getHost(), rootUrlAsUri.getPort(), null, null, null);
        return authTargetAddress.toString() + WebDavHelper.EncodeFileNameToUrl(pathInRepository);
    }

    /**
     * pathRelativeToRoot forces or strips a leading slash, and isDirectory forces or strips a
     * trailing slash; backslashes always become forward slashes after trimming.
     */
    private static String NormalizeToUrl(String path, boolean pathRelativeToRoot, boolean isDirectory) {
        String url = path.trim().replace("\\", "/");
        if(pathRelativeToRoot && !url.startsWith("/")) {
            url = "/" + url;
        }

        if(!pathRelativeToRoot && url.startsWith("/")) {
            url = StringUtils.stripStart(url, "/");
        }

        if(isDirectory && !url.endsWith("/")) {
            url = url + "/";
        }

        if(!isDirectory && url.endsWith("/")) {
            url = StringUtils.stripEnd(url, "/");
        }

        return url;
    }

    private WebDavHelper.DownloadTimeInfo getDownloadTimeInfo() {
        // With IgnoreTimeWindow, a DownloadTimeInfo built from (0, 0) replaces the helper's
        // configured window.
        return this.ignoreTimeWindow?new WebDavHelper.DownloadTimeInfo(0, 0):this.webDavHelper.getDownloadTimeInfo();
    }
}
