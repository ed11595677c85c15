/*
 * Downloads the files of one torrent task over WebDAV on a background thread and resumes partly
 * written files with HTTP Range requests. Start creates a stop event and a thread that runs
 * DownloadProc. DownloadProc picks the files that are missing or have the wrong length and walks
 * them from last to first. It streams each into the task's download directory and retries a file
 * after a failure until it succeeds or the stop event is signaled. Progress is kept in a shared
 * DownloadState and a per-piece bitmap, and each change, success, failure or abort is reported
 * through the responsibility callbacks.
 */
package com.lanraria.fenbevio.filesync;

import http.HttpStatus;

import strings.StringUtils;

import threading.ManualResetEvent;

import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.jobs.WebDavDownloadJob;
import com.lanraria.fenbevio.jobs.WebDavDownloadJob.OperationAbortedException;
import com.lanraria.fenbevio.net.HttpClientHelper;
import com.lanraria.fenbevio.net.security.NetworkCredential;
import com.lanraria.fenbevio.webdav.WebDavHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;

import webdav.WebDavClient;
import webdav.WebDavClientImpl;
import webdav.WebDavException;

import okhttp3.OkHttpClient;

public class HttpTaskDownloader implements ITaskDownloader {

    private static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.FileSync.HttpDownloader");
    
    private final ITaskDownloaderResponsibility responsibility;
    private final WebDavHelper webDavHelper;
    private final DownloadState state;
    private final TorrentTask task;
    private final Torrent torrent;
    /**
     * One byte per torrent piece: 1 when no pending file covers that piece, 0 otherwise.
     * UpdateBitMap rebuilds it and getBitMap returns it as is.
     */
    private final byte[] bitMap;
    private final String baseUrl;
    private final String infoHash64;
    private Thread downloadThread;

    /**
     * Replaced on each Start. Polled with waitOne(0) between steps and waited on during the retry
     * delays, so signaling it ends those waits early.
     */
    private ManualResetEvent stopEvent;

    public HttpTaskDownloader(TorrentTask task, String baseUrl, ITaskDownloaderResponsibility responsibility,
                              WebDavHelper webDavHelper) {
        if (task == null) throw new IllegalArgumentException("task");
        if (responsibility == null) throw new IllegalArgumentException("responsibility");
        if (webDavHelper == null) throw new IllegalArgumentException("webDavHelper");

        this.task = task;

        baseUrl = StringUtils.replace(baseUrl, "\\", "/");
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        this.baseUrl = baseUrl;

        this.responsibility = responsibility;
        this.webDavHelper = webDavHelper;

        torrent = this.task.GetTorrent();
        // The bitmap size is the highest EndPieceIndex plus one: files ending at pieces 3 and 9
        // give 10 entries, and with no files it still has one entry.
        int lastPieceIndex = 0;
        for (TorrentFile f : torrent.Files) {
            int endPieceIndex = f.EndPieceIndex;
            if (endPieceIndex > lastPieceIndex) {
                lastPieceIndex = endPieceIndex;
            }
        }
        lastPieceIndex++;
        this.bitMap = new byte[lastPieceIndex];
        this.state = new DownloadState(0, false, false);
        this.infoHash64 = this.task.GetTorrentInfoHash64();

    }

    private WebDavClient CreateWebDavClient() throws URISyntaxException {

        OkHttpClient conn = HttpClientHelper.Create(new URI(webDavHelper.getHttpRootUrl()),
                webDavHelper.getValidateServerCertificate(),
                new NetworkCredential(webDavHelper.getCredentialName(), webDavHelper.getCredentialPassword()), "file-sync");

        WebDavClient client = new WebDavClientImpl(conn);
        client.setCredentials(this.webDavHelper.getCredentialName(), this.webDavHelper.getCredentialPassword(), true);
        return client;
    }

    /**
     * Runs on the download thread. An abort (stop event or interruption) ends in OnAborted. Any
     * other exception that escapes the file loop marks the state failed with its message and ends
     * in OnFailed. Finishing every file marks the state completed and ends in OnSuccess.
     */
    private void DownloadProc() {

        byte[] buffer = new byte[4*1024];

        // Start makes a new object for each run. Stop calls b() on whatever object this field holds.

            try {
                // Runs before any file work, so the callback can abort the run; per its contract
                // it throws OperationAbortedException when the stop event is set.
                responsibility.BeforeDownload(HttpTaskDownloader.this, stopEvent);
                Ref<Long> totalDownloadedBytes = new Ref<>();
                List<TorrentFile> filesToDownload = GetFilesToDownload(totalDownloadedBytes);

                UpdateBitMap(filesToDownload, 0, filesToDownload.size());

                new File(task.DownloadDir).mkdirs();

                // Set basic auth credentials 
                
                    URL url = new URL(baseUrl);
                    // URL.getPort returns -1 when the URL names no port, so the scheme default is
                    // filled in here; the authenticator compares this value with the actual
                    // requesting port.
                    int port = url.getPort();
                    if (port == -1) {
                        if (StringUtils.equalsIgnoreCase("https", url.getProtocol())) {
                            port = 443;
                        } else {
                            port = 80;
                        }
                           
                    }
                setCredentials(url.getHost(), port);
                
                responsibility.OnStateChanged(this);

                WebDavClient client = CreateWebDavClient();
                // Files are taken from the end of the list. Once file i is done, the files still
                // pending are exactly indexes 0 to i-1, which is the range UpdateBitMap receives
                // below.
                for (int i = filesToDownload.size() - 1; i >= 0; --i) {

                    TorrentFile file = filesToDownload.get(i);
                    String filePath = file.Path;
                    // Thrown here, outside the retry loop, an invalid path fails the whole
                    // download instead of being retried.
                    File f = resolveTargetFile(filePath);

                    if (stopEvent.waitOne(0)) {
                        throw new OperationAbortedException();
                    }
                    // Leading slashes are stripped after the separators are normalized, so
                    // "\docs\a b.txt" becomes "docs/a b.txt" before URL encoding.
                    String fileName = StringUtils.stripStart(StringUtils.replace(filePath, "\\", "/"), "/");
                    String fileUrl = baseUrl + WebDavHelper.EncodeFileNameToUrl(fileName);

                    // Retry the current file until it has been downloaded
                    while (true) {
                        try {
                            Ref<Boolean> fileExists = new Ref<>();
                            // Opened anew on each attempt, so every retry computes the Range start
                            // from the file's current length.
                            try (InputStream fileInputStream = GetDownloadStream(client, fileUrl, f, fileExists)) {
                                if (stopEvent.waitOne(0)) {
                                    throw new WebDavDownloadJob.OperationAbortedException();
                                }
                                Log.Info("Downloading the file (resumed={0}): {1}", fileExists.get(), fileUrl);
                                new File(f.getParent()).mkdirs();
                                // The file is opened for appending, so a ranged response continues
                                // where the partial file ended.
                                WriteStreamToFile(buffer, f, fileInputStream);
                                if (file.HasMD5()) {
                                    if (!file.CheckMD5(f, stopEvent)) {
                                        throw new Md5CheckIOException();
                                    }
                                }
                                // Example: pieces 0–9 and pending files A (0–3) and B (4–9). When
                                // B at index 1 finishes, only A stays pending, so pieces 4–9
                                // become 1. A piece shared by two files stays 0 until both are
                                // done.
                                UpdateBitMap(filesToDownload, 0, i);
                                responsibility.OnStateChanged(this);
                                Log.Info("Downloaded the file: {0}", f);
                            }
                            break;
                        }
                        catch (WebDavDownloadJob.OperationAbortedException | InterruptedException ae) {
                            Log.Info(ae, "Download aborted. File {0}. Ex: {1}", fileUrl, ae.getMessage());
                            throw ae;
                        }
                        catch (java.net.UnknownHostException ex) {
                            Log.Info(ex, "Unknown host. File {0}. Ex: {1}", fileUrl, ex.getMessage());
                            throw new java.net.UnknownHostException("Unknown host. " + ex.getMessage());
                        }
                        catch (IOException ex) {
                            Log.Info(ex, "Failed to download a file {0}. Next try in 5 minutes. Ex: ", fileUrl, ex.getMessage());
                            if (ex instanceof Md5CheckIOException && f.exists()) {
                                f.delete();
                            }
                            // Waits five minutes unless the stop event is signaled first; in that
                            // case the wait returns true and the run aborts.
                            if (stopEvent.waitOne((int) (Duration.standardMinutes(5).getMillis()))) {
                                throw new WebDavDownloadJob.OperationAbortedException();
                            }
                        }
                        catch (Exception ex) {
                            Log.Debug(ex, "Exception in thread - {0}", ex.getMessage());

                            // For any other error the partial file is discarded, so the next
                            // attempt sends no Range header, and the wait is ten minutes.
                            if (f.exists()) {
                                f.delete();
                            }
                            if (stopEvent.waitOne((int) (Duration.standardMinutes(10).getMillis()))) {
                                throw new WebDavDownloadJob.OperationAbortedException();
                            }
                        }
                    }

                }
                state.setCompleted(true);
                responsibility.OnStateChanged(this);
                responsibility.OnSuccess(this);
            }
            catch (WebDavDownloadJob.OperationAbortedException | InterruptedException e) {
                responsibility.OnAborted(this);
            }
            catch (Exception ex) {
                state.setFailed(true, ex);
                responsibility.OnStateChanged(this);
                responsibility.OnFailed(this, ex);
            }
            Log.Info("Thread completed");

    }

    /**
     * Rejects a null path, an absolute path, or any ".." segment (split on either slash) with an
     * IOException. The accepted path is then resolved under the task's download directory.
     */
    private File resolveTargetFile(String filePath) throws IOException {
        if (filePath == null || new File(filePath).isAbsolute()) {
            throw new IOException("Invalid file path: " + filePath);
        }
        for (String segment : filePath.split("[\\\\/]")) {
            if (segment.equals("..")) {
                throw new IOException("Invalid file path: " + filePath);
            }
        }
        return new File(task.DownloadDir, filePath);
    }

    private InputStream GetDownloadStream(WebDavClient webDavClient, String fileUrl, File file, Ref<Boolean> fileExists)
            throws IOException {

        // Only a non-empty existing file is resumed; with 1000 bytes on disk the request carries
        // "Range: bytes=1000-".
        boolean alreadyExists = file.exists() && file.length() != 0;
        fileExists.set(alreadyExists);
        Map<String, String> headers = new HashMap<>();
        if (alreadyExists) { //Init downloading from specified pos if part of the file already exists
            headers.put("Range", "bytes=" + Long.toString(file.length()) + "-");
        }

        try {
            // A missing resource becomes an IOException, so the caller waits and retries instead
            // of failing.
            if (!webDavClient.exists(fileUrl)) {
                throw new IOException(MessageFormat.format("File not found \"{0}\"", fileUrl));
            }
            return webDavClient.get(fileUrl, headers);
        }
        catch (WebDavException e) {
            Log.Debug("Failed to download the file: {0}. Status: {1}. Description: {2}", fileUrl, e.getStatusCode(),
                      e.getMessage());
            
            // A 404 from the client is likewise turned into an IOException, while a status in the
            // 200s is rethrown unchanged.
            if (e.getStatusCode() == HttpStatus.NotFound.getCode()) {
                throw new IOException("Resource '" + fileUrl + "' not found.");
            }
            
            if ((e.getStatusCode() / 100) == 2) {
                throw e;
            }
            // A 400 or 416 drops the partial file, so the next attempt sends no Range header.
            if (e.getStatusCode() == HttpStatus.BadRequest.getCode() || e.getStatusCode() == 416) {
                if (file.exists()) {
                    file.delete();
                }
            }
            throw new IOException("Invalid response from server: " + Integer.toString(e.getStatusCode()));
        }
    }

    /**
     * Collects the files still to fetch. Names starting with "." are skipped and counted as done.
     * An existing file adds its declared length to the total and is skipped only when its size on
     * disk equals that length; otherwise it is kept and later resumed.
     */
    private List<TorrentFile> GetFilesToDownload(Ref<Long> totalDownloadedBytes) {

        totalDownloadedBytes.set((long) 0);
        List<TorrentFile> filesToDownload = new ArrayList<TorrentFile>();
        
        for (TorrentFile file : torrent.Files) {
            
            String filePath = file.Path;

            if (StringUtils.startsWith(new File(filePath).getName(), ".")) {
                totalDownloadedBytes.set(totalDownloadedBytes.get() + file.Length);
                continue;
            }

            File f = new File(task.DownloadDir, filePath);

            String fullName = f.getAbsolutePath();
            File fileInfo = new File(fullName);

            if (fileInfo.exists()) {
                totalDownloadedBytes.set(totalDownloadedBytes.get() + file.Length);
                if ((fileInfo.length() == file.Length)) {
                    continue;
                }
            }
            filesToDownload.add(file);
        }

        return filesToDownload;
    }
    /**
     * Rebuilds the bitmap from list entries index to index+count-1. A piece is 1 unless one of
     * those files spans it, with both bounds inclusive; the cost is pieces times count.
     */
    private void UpdateBitMap(List<TorrentFile> filesToDownload, int index, int count) {
        int endIndex = index + count;
        List<TorrentFile> completedList = new ArrayList<>(count);
        for (int i = index; i < endIndex; ++i) {
            completedList.add(filesToDownload.get(i));
        }
        for (int piece = 0; piece < bitMap.length; ++piece) {
            boolean completedBit = true;
            for (TorrentFile file : completedList) {
                if (file.StartPieceIndex <= piece && piece <= (file).EndPieceIndex) {
                    completedBit = false;
                    break;
                }
            }
            bitMap[piece] = (byte) (completedBit ? 1 : 0);
        }
    }

    /**
     * Copies the stream in buffer-sized chunks and adds each chunk to the state. OnStateChanged
     * fires every 5000 reads, which with the 4 KiB buffer is at most 20,480,000 bytes between
     * reports. Stop is checked before the first read and after each write.
     */
    private void WriteStreamToFile(byte[] buffer, File file, InputStream input) throws Exception {

        try (FileOutputStream fos = new FileOutputStream(file, true)) {
                if (stopEvent.waitOne(0)) {
                    throw new WebDavDownloadJob.OperationAbortedException();
                }
                int i = 0;
                while (true) {
                int bytesRead = input.read(buffer, 0, buffer.length);
                if (bytesRead <= 0) {
                    break;
                }
                fos.write(buffer, 0, bytesRead);
                state.addDownloadedBytes(bytesRead);
                if ((++i)%5000 == 0) {
                    responsibility.OnStateChanged(this);
                }
                if (stopEvent.waitOne(0)) {
                    throw new WebDavDownloadJob.OperationAbortedException();
                }

            }

        }
    }

    /**
     * Installs a process-wide default java.net.Authenticator, replacing any earlier one. It
     * answers only Basic challenges from this exact host and port, using the name and password the
     * responsibility supplies. The password must be non-null because it is turned into a char
     * array.
     */
    private void setCredentials(String host, final int port) {
        Ref<String> name = new Ref<>();
        Ref<String> password = new Ref<>();
        responsibility.GetCredential(name, password);
        final PasswordAuthentication passwordAuthentication = new PasswordAuthentication(name.get(), password.get().toCharArray());
        java.net.Authenticator.setDefault(new java.net.Authenticator() {
            @Override
            protected java.net.PasswordAuthentication getPasswordAuthentication() {
                String requestingScheme = getRequestingScheme();
                if (requestingScheme == null || !requestingScheme.equalsIgnoreCase("Basic")) {
                    // We'll try only basic authentication
                    return null;
                }
                String requestingHost = getRequestingHost();
                if (requestingHost == null ||
                    !requestingHost.equals(host) ||
                    getRequestingPort() != port) {
                    // We'll try only authentication to specific host and specific port.
                    return null;
                }
                return passwordAuthentication;
            }
        });
    }

    
    /**
     * Does nothing while an earlier thread is alive. A fresh stop event for each run keeps a
     * signal left by an earlier Stop from aborting the new run.
     */
    @Override
    public void Start() {
              
        if (downloadThread != null && downloadThread.isAlive()) {
            return;
        }
        
        stopEvent = new ManualResetEvent(false);
        downloadThread = new Thread(() -> {
            DownloadProc();
        }
        );
        downloadThread.setName("Http Download"); 
        downloadThread.setPriority(Thread.MIN_PRIORITY);
        downloadThread.start();
        Log.Info(String.format("Http-Download: download thread started... %s\n%s.", this.task.GetTorrentInfoHash64(),
                this.task.DownloadDir));
    }

    /**
     * Signals the stop event, waits up to 30 seconds, then interrupts a thread that is still
     * running. If the caller is interrupted while waiting, the thread is interrupted too.
     */
    @Override
    public void Stop() {
        if (downloadThread == null) {
            return;
        }
        try {
            stopEvent.set();
            if (downloadThread.isAlive()) {
                downloadThread.join(30 * 1000 /* 30sec */);
                if (downloadThread.isAlive()) { // Thread hang.  KILL IT!
                    downloadThread.interrupt();
                }
            }
        }
        catch (InterruptedException ex) {
            try {
                if (downloadThread.isAlive()) {
                    downloadThread.interrupt();
                }
            }
            catch (Exception e) {
            }
        }
        finally {
            // Cleared once the thread has ended, so a later Start creates a new thread.
            if (!downloadThread.isAlive()) {
                downloadThread = null;
            }
        }
        Log.Info(String.format("Http-Download: download thread stopped... %s\n%s.", this.task.GetTorrentInfoHash64(),
                this.task.DownloadDir));
    }

    /**
     * Returns the same array the download thread rewrites, not a copy.
     */
    @Override
    public byte[] getBitMap() {
        return bitMap;
    }

    @Override
    public String getInfoHash64() {
        return infoHash64;
    }

    @Override
    public DownloadState getState() {
        return state;
    }

    @Override
    public TorrentTask getTask() {
        return task;
    }

}
