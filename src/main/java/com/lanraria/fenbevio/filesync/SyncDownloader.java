/*
 * Downloads torrent tasks one at a time through an HttpTaskDownloader and keeps each download
 * directory in step with its torrent's file list. Public calls and downloader callbacks are handed
 * to the TaskLoop, so the task map and the worker switch are changed on that loop's thread;
 * QueueWait blocks the caller until the action has run, while Queue returns at once. Start and
 * Stop set a task's running flag, and UpdateWorker then starts a worker if none is active or stops
 * the worker owning that task. Before a download, BeforeDownload deletes stray files and full-size
 * files that fail their MD5 check. Success, failure and abort callbacks call RestartWorker to pick
 * the next runnable task, and state changes are written to the state manager and passed to
 * listeners.
 */
package com.lanraria.fenbevio.filesync;

import strings.StringUtils;

import app.files.FileUtils;

import threading.ManualResetEvent;

import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.jobs.WebDavDownloadJob.OperationAbortedException;
import com.lanraria.fenbevio.webdav.WebDavHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;

public class SyncDownloader implements IDownloader, ITaskDownloaderResponsibility {
	private TorrentClientStateManager torrentClientStateManager;
	private WebDavHelper webDavHelper;
	private String baseDownloadUrl;
	private String savePath;
	private boolean disposed = false;
	/**
	 * At most one worker runs at a time; it is set in UpdateWorker and cleared in RestartWorker,
	 * UpdateWorker or close.
	 */
	private HttpTaskDownloader currentTaskDownloader;
	/**
	 * Keyed by torrent info hash 64; Add rejects a second task with the same key or the same
	 * download directory.
	 */
	private final Map<String, SyncTaskInfo> tasks = new HashMap<String, SyncTaskInfo>();
	private TaskLoop taskLoop;
	private final List<StateChangedListener> stateChangedListeners = new ArrayList<StateChangedListener>(3);

	private final ILogger Log;

	/**
	 * loggerFactory and savePath are not checked; savePath is only used by Add to resolve relative
	 * download directories.
	 */
	public SyncDownloader(
			final ILoggerFactory loggerFactory, 
			final String savePath, 
			final String baseDownloadUrl, 
			final TorrentClientStateManager stateBlackboard, 
			final WebDavHelper webDavHelper, 
			final TaskLoop taskLoop) {
		if (stateBlackboard == null) {
			throw new IllegalArgumentException("stateBlackboard");
		}
		if (taskLoop == null) {
			throw new IllegalArgumentException("taskLoop");
		}
		if (webDavHelper == null) {
			throw new IllegalArgumentException("webDavHelper");
		}
		if (StringUtils.isBlank(baseDownloadUrl)) {
			throw new IllegalArgumentException("baseDownloadUrl");
		}

		this.Log = loggerFactory.Create("RemoteClient.FileSync");
		this.baseDownloadUrl = baseDownloadUrl;
		this.savePath = savePath;
		this.torrentClientStateManager = stateBlackboard;
		this.taskLoop = taskLoop;
		this.webDavHelper = webDavHelper;
	}

	private static void CleanDirectory(
			final String savePath, 
			final String directory, 
			final boolean recursive, 
			final TorrentFile[] torrentFiles,
			final boolean sync, 
			final ManualResetEvent abortEvent) throws Exception {
		final File dirInfo = new File(savePath, directory);
		// A directory without a parent is refused so that a sync cleanup can never delete from a
		// file system root.
		if (dirInfo.getParent() == null) {
			throw new IllegalArgumentException("CleanDirectory does not work on root directories.");
		}

		// remove files not in the torrent, or complete files with a wrong md5
		final File[] files = dirInfo.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isFile();
			}
		});
		for (final File file : files) {

			// check for abort
			try {
				// A zero timeout only polls the abort event, so cleanup stops between files
				// without blocking.
				if (abortEvent.waitOne(0)) {
					throw new OperationAbortedException();
				}
			} catch (final InterruptedException e) {
				throw new OperationAbortedException();
			}

			// check if the file must be deleted
			final File f = new File(directory, file.getName());
			// The disk path and each torrent path go through the same StringUtils.stripStart call with both
			// separators before StringUtils.equalsIgnoreCase compares them.
			final String s2 = StringUtils.stripStart(f.getPath(), "\\/");
			TorrentFile f2 = null;

			// find the file in the torrent
			for (final TorrentFile f3 : torrentFiles) {
				final String s3 = StringUtils.stripStart(f3.Path, "\\/");
				if (StringUtils.equalsIgnoreCase(s3, s2)) {
					f2 = f3;
					break;
				}
			}
			// Files missing from the torrent are deleted only in sync mode; a listed file is
			// deleted only when it is at least full size and fails MD5, so with an expected 100
			// bytes a 100-byte bad file goes while a 60-byte partial file stays.
			boolean deleteFile = (f2 == null) && sync;
			if (!deleteFile && f2 != null) {
				// Md5 check of files that have at least the full size.
				deleteFile = file.length() >= f2.Length && !f2.CheckMD5(file, abortEvent);
			}
			// A file that cannot be deleted ends the whole cleanup with an IOException.
			if (deleteFile && !file.delete()) {
				throw new IOException("Could not delete the file " + file.getPath());
			}
		}

		if (recursive) {
			// recursively clean up the subdirs
			final File[] dirs = dirInfo.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
			for (final File dir : dirs) {
				// check for abort
				try {
					if (abortEvent.waitOne(0)) {
						throw new OperationAbortedException();
					}
				} catch (final InterruptedException e) {
					throw new OperationAbortedException();
				}

				final File subDir = new File(directory, dir.getName());

				// do we need to handle this directory
				String s;
				// The trailing separator makes subdirectory "sub" match the torrent path
				// "sub/x.bin" but not "subway/x.bin".
				s = StringUtils.stripStart(subDir.getPath() + File.separatorChar, "\\/");

				boolean handle = false;
				for (final TorrentFile f3 : torrentFiles) {
					if (StringUtils.startsWithIgnoreCase(StringUtils.stripStart(f3.Path, "\\/"), s)) {
						handle = true;
						break;
					}
				}
				// Subdirectories holding torrent files are cleaned with the path relative to
				// savePath; others are deleted in sync mode and left alone otherwise.
				if (handle) {
					// yes, recursively clean up
					CleanDirectory(savePath, subDir.getPath(), true, torrentFiles, sync, abortEvent);
				} else if (sync) {
					// not in torrent, remove the dir without asking
					FileUtils.deleteDirectory(dir, true, true);
				}
			}
		}
	}

	/**
	 * Remove files from a download directory such that all files are of correct size and md5
	 */
	private static void CleanForSync(
			final String savePath, 
			final boolean recursive, 
			final Torrent torrent,
			final boolean sync, 
			final ManualResetEvent abortEvent) throws Exception {
		// Guards the recursive delete: the path must be non-empty, must exist and must not be a
		// root directory.
		if (StringUtils.isEmpty(savePath)) {
			throw new IllegalArgumentException("pathToClean is null or empty.");
		}
		final File info = new File(savePath);
		if (!info.exists()) {
			throw new IllegalArgumentException("pathToClean does not specify an existing directory.");
		}
		if (info.getParent() == null) {
			throw new IllegalArgumentException(
					"pathToClean specifies a root directory. For security reasons CleanForSync does not work with root directories.");
		}
		if (torrent == null) {
			throw new IllegalArgumentException("torrent");
		}
		// Cleanup starts at the relative directory "", so each torrent path is compared relative
		// to the download directory.
		CleanDirectory(info.getPath(), "", recursive, torrent.Files, sync, abortEvent);
	}

	/**
	 * The lookup runs on the loop thread; any exception from QueueWait is dropped and then
	 * surfaces as TorrentNotFoundException because the result stays null.
	 */
	private SyncTaskInfo GetFull(final String infoHash64) throws TorrentNotFoundException {
		if (StringUtils.isEmpty(infoHash64)) {
			throw new IllegalArgumentException("infoHash64 is null or empty");
		}
		final Ref<SyncTaskInfo> result = new Ref<SyncTaskInfo>();
		try {
			this.taskLoop.QueueWait(new RunAction() {
				public void run() {
					result.set(tasks.get(infoHash64));
				}
			});
		} catch (final Exception e) {
		}
		if (result.get() == null) {
			throw new TorrentNotFoundException(infoHash64);
		}
		return result.get();
	}

	/**
	 * Case-insensitive linear scan; it reads the map directly and is called from the loop thread
	 * inside Add.
	 */
	private SyncTaskInfo GetTaskWithSamePath(final String path) {
		if (StringUtils.isEmpty(path)) {
			throw new IllegalArgumentException("path is null or empty.");
		}
		for (final SyncTaskInfo t : this.tasks.values()) {
			if (StringUtils.equalsIgnoreCase(t.Task.DownloadDir, path)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Does the torrent contain at least one file in a sub folder.
	 */
	private boolean IsRecursive(final TorrentTask task) {
		// A torrent counts as recursive if any file path contains either separator, so "a/b.txt"
		// or "a\b.txt" turns on subdirectory cleanup.
		for (final TorrentFile file : task.GetTorrent().Files) {
			if (file.Path.contains("\\") || file.Path.contains("/")) {
				return true;
			}
		}
		return false;
	}

	private void RemoveTorrentState(final String infoHash64) {
		if (StringUtils.isEmpty(infoHash64)) {
			throw new IllegalArgumentException("infoHash64 is null or empty.");
		}
		this.torrentClientStateManager.Remove(infoHash64);
	}

	/**
	 * Will be called whenever the current downloader finishes its work.
	 * 
	 * @param worker
	 */
	private void RestartWorker(final ITaskDownloader worker) {
		this.Log.Debug("Downloader: RestartWorker - enter");

		// A callback from a worker that has already been replaced is ignored, so a late abort of
		// an old worker cannot clear the current one.
		if (this.currentTaskDownloader != null) {
			if (this.currentTaskDownloader != worker) {
				// there is another current worker. Don't care about the other
				// one.
				return;
			}
			this.currentTaskDownloader = null;
		}
		if (!this.disposed) {
			// find the next task to download.
			for (final String infoHash64 : this.tasks.keySet()) {
				final SyncTaskInfo current = this.tasks.get(infoHash64);
				if (current.Task.IsRunning && !current.State.getFailed() && !current.State.getCompleted()) {
					UpdateWorker(current);
				}
			}
		}
	}

	private void SaveTorrentState(final ITaskDownloader worker) {
		if (worker == null) {
			throw new IllegalArgumentException("downloader");
		}

		TorrentPeerState state = this.torrentClientStateManager.GetValue(worker.getInfoHash64());
		final DownloadState downloadState = worker.getState();

		boolean needToUpdate = false;

		// The first save for a hash creates the stored state from the worker's current values and
		// always writes it.
		if (state == null) {
			state = new TorrentPeerState(
					downloadState.getCompleted(), 
					downloadState.getDownloadedBytes(), 
					worker.getInfoHash64(), 
					worker.getTask().GetTorrent().Name,
					worker.getBitMap());
			state.SetFailed(downloadState.getFailed());
			needToUpdate = true;
		} else {
			// check for changes.
			if (state.DataBytesDownloaded != downloadState.getDownloadedBytes()
					|| state.Complete != downloadState.getCompleted()
					|| state.IsFailed() != downloadState.getFailed()) {
				state.DataBytesDownloaded = downloadState.getDownloadedBytes();
				state.Complete = downloadState.getCompleted();
				state.SetFailed(downloadState.getFailed());
				// The bitmap is refreshed only together with a change in downloaded bytes,
				// completion or failure.
				state.BitMap = worker.getBitMap();
				needToUpdate = true;
			}
		}
		if (needToUpdate) {
			try {
				// The entry is kept for 150 days; a failure in Set or in any listener is logged
				// and the remaining listeners are skipped.
				this.torrentClientStateManager.Set(worker.getInfoHash64(), state, Duration.standardDays(150));
				for (final StateChangedListener current : this.stateChangedListeners) {
					current.stateChanged(new StateChangedEvent(this, worker.getTask(), downloadState));
				}
			} catch (final Exception e) {
				this.Log.Error(e, "Downloader: Could not update torrent state in blackboard. Exception: "
						+ e.getMessage());
			}
		}
	}

	private void UpdateWorker(final SyncTaskInfo task) {
		if (task == null) {
			throw new IllegalArgumentException("task");
		}
		if (disposed) {
			return;
		}
		this.Log.Debug(String.format("Downloader: UpdateWorker enter - new %s, old %s", 
				task.Task.GetTorrentInfoHash64(),
				this.currentTaskDownloader == null ? "null" : this.currentTaskDownloader.getInfoHash64()));
		// A running task gets a worker only when none is active; a stopped task stops the worker
		// only if that worker owns the task.
		if (task.Task.IsRunning) {
			// start a new worker if required
			if (this.currentTaskDownloader == null) {
				// download base url + sub url
				String torrentBaseUrl = this.baseDownloadUrl;
				if (!torrentBaseUrl.endsWith("\\") && !torrentBaseUrl.endsWith("/")) {
					torrentBaseUrl += "/";
				}
				if (!StringUtils.isEmpty(task.SubUrl)) {
					torrentBaseUrl += StringUtils.stripStart(task.SubUrl, "\\/");
				}

				this.currentTaskDownloader = new HttpTaskDownloader(
						task.Task, torrentBaseUrl, this, this.webDavHelper);
				this.currentTaskDownloader.Start();

				this.Log.Debug("Downloader: UpdateWorker - new worker started.");
			}
		} else {
			// stop the active worker if needed
			if (this.currentTaskDownloader != null && this.currentTaskDownloader.getTask() == task.Task) {
				// this is the current worker. Stop it.
				this.currentTaskDownloader.Stop();
				// Clearing the field lets RestartWorker ignore the stopped worker's later abort
				// callback.
				this.currentTaskDownloader = null;
				this.Log.Debug("Downloader: UpdateWorker - worker stopped.");
			}
		}
	}

	/**
	 * Check if the torrent would overwrite any file, i.e. if it creates any
	 * file that already exists.
	 */
	private static boolean WouldOverwriteFile(final TorrentTask task) {
		for (final TorrentFile file : task.GetTorrent().Files) {
			if (new File(task.DownloadDir, file.Path).exists()) {
				return true;
			}
		}
		return false;
	}

	/***
	 * Add a new torrent task to the downloader.
	 */
	@Override
	public void Add(final TorrentTask task, final String subUrl) throws Exception {
		if (task == null) {
			throw new IllegalArgumentException("task");
		}
		// The caller's task is copied, so resolving DownloadDir and setting IsRunning never change
		// the caller's object.
		final TorrentTask copy = new TorrentTask(task);
		final File dirInfo = new File(copy.DownloadDir);
		if (!dirInfo.isAbsolute()) {
			// A relative directory such as "movies" becomes savePath/movies as an absolute path.
			copy.DownloadDir = new File(this.savePath, copy.DownloadDir).getAbsolutePath();
		}

		// Exceptions thrown inside the action are stored by TaskLoop and rethrown here to the
		// caller of Add.
		this.taskLoop.QueueWait(new RunAction() {
			public void run() throws Exception {
				// check if directory in use
				if (GetTaskWithSamePath(copy.DownloadDir) != null) {
					throw new IllegalArgumentException(
							"A torrent task with the same location already exists.");
				}

				// check if we will overwrite some files.
				if (!copy.Overwrite) {
					if (WouldOverwriteFile(copy)) {
						throw new IllegalStateException(
								"Cannot add torrent task: "
								+ "Torrent would overwrite at least one file, "
								+ "but overwrite is not enabled in task.");
					}
				}

				// check all files have an md5 check sum
				for (final TorrentFile f : copy.GetTorrent().Files) {
					if (f.MD5 == null) {
						throw new IllegalStateException(
								"Torrents without MD5 check sum are not supported.");
					}
				}

				final String infoHash64 = copy.GetTorrentInfoHash64();
				// Checked after the path, overwrite and MD5 checks, so a duplicate with a clash in
				// path reports the path error first.
				if (tasks.get(infoHash64) != null) {
					throw new IllegalStateException("The same torrent is available.");
				}
				final DownloadState state = new DownloadState(0, false, false);
				// Start runs on the loop thread here, where QueueWait executes the action inline
				// instead of queueing it.
				tasks.put(infoHash64, new SyncTaskInfo(copy, subUrl.replace('\\', '/'), state));
				Start(infoHash64);
			}
		});
	}

	/**
	 * Will be called before the downloader downloads the files.
	 */
	@Override
	public void BeforeDownload(final ITaskDownloader downloader, final ManualResetEvent abortEvent)
			throws Exception {
		if (downloader == null) {
			throw new IllegalArgumentException("downloader");
		}
		try {
			// A missing directory needs no cleanup; the worker is expected to create it.
			final File dirInfo = new File(downloader.getTask().DownloadDir);
			if (dirInfo.exists()) {
				CleanForSync(downloader.getTask().DownloadDir, IsRecursive(downloader.getTask()),
						downloader.getTask().GetTorrent(), downloader.getTask().Sync, abortEvent);
			}
		} catch (final Exception err) {
			this.Log.Error(err, "Downloader: Failed to clean up download directory: " + err.getMessage());
			// Rethrown after logging so the calling downloader sees that cleanup failed or was
			// aborted.
			throw err;
		}
	}

	/**
	 * Retrieve the torrent task for a torrent by info hash 64.
	 * 
	 * @param infoHash64
	 */
	@Override
	public TorrentTask Get(final String infoHash64) throws TorrentNotFoundException {
		return GetFull(infoHash64).Task;
	}

	/***
	 * A method to get the user name and password that should be used for
	 * downloading files.
	 */
	@Override
	public void GetCredential(final Ref<String> credentialName, final Ref<String> credentialPassword) {
		// Both values are read from the WebDavHelper given to the constructor.
		credentialName.set(this.webDavHelper.getCredentialName());
		credentialPassword.set(this.webDavHelper.getCredentialPassword());

	}

	/**
	 * Retrieve the current state of a torrent.
	 * 
	 * @param infoHash64
	 */
	@Override
	public DownloadState GetState(final String infoHash64) throws TorrentNotFoundException {
		return this.GetFull(infoHash64).State;
	}

	@Override
	public void OnAborted(final ITaskDownloader downloader) {
		// The restart is queued without waiting, so the worker's own thread returns at once and
		// RestartWorker runs on the loop thread.
		this.Log.Info("Downloader:  Aborted downloading a task.\n" + downloader.getTask().DownloadDir);
		// the downloader has stopped downloading the task.
		this.taskLoop.Queue(new RunAction() {
			public void run() {
				RestartWorker(downloader);
			}
		});
	}

	@Override
	public void OnFailed(final ITaskDownloader downloader, final Exception e) {
		this.Log.Warn(e, 
				"Downloader: Failed to download a task: Exception" + e.getMessage() + "\n"
				+ downloader.getTask().DownloadDir);
		// This is called by the downloader, when the downloader failed to do
		// something.
		this.taskLoop.Queue(new RunAction() {
			public void run() {
				RestartWorker(downloader);
			}
		});
	}

	@Override
	public void OnStateChanged(final ITaskDownloader downloader) {
		this.taskLoop.Queue(new RunAction() {
			public void run() throws Exception {
				// The stored state is replaced before saving so that GetState returns the worker's
				// latest values.
				GetFull(downloader.getInfoHash64()).State = downloader.getState();
				SaveTorrentState(downloader);
			}
		});
	}

	@Override
	public void OnSuccess(final ITaskDownloader downloader) {
		this.Log.Info("Downloader: Download completed. " + downloader.getTask().DownloadDir);

		// This is called by the downloader, when the torrent downloaded
		// successfully.
		this.taskLoop.Queue(new RunAction() {
			public void run() {
				RestartWorker(downloader);
			}
		});
	}

	/**
	 * Remove a torrent task from the downloader. The downloader will stop the
	 * task and also remove its state.
	 * 
	 * @param infoHash64
	 */
	@Override
	public void Remove(final String infoHash64) {
		if (StringUtils.isEmpty(infoHash64)) {
			throw new IllegalArgumentException("infoHash64 is null or empty.");
		}
		try {
			// Stop must run before the map entry is removed because it looks the task up with
			// GetFull; failures are logged and not rethrown.
			this.taskLoop.QueueWait(new RunAction() {
				public void run() throws Exception {
					Stop(infoHash64);
					tasks.remove(infoHash64);
					RemoveTorrentState(infoHash64);
				}
			});
		} catch (final Exception err) {
			this.Log.Error(err, "Exception removing torrent: " + err.getMessage());
		}
	}

	/**
	 * Start downloading the torrent identified by the info hash 64.
	 * 
	 * @param infoHash64
	 */
	@Override
	public void Start(final String infoHash64) throws Exception {
		if (infoHash64 == null) {
			throw new IllegalArgumentException("infoHash64");
		}
		try {
			this.taskLoop.QueueWait(new RunAction() {
				public void run() throws Exception {
					final SyncTaskInfo task = GetFull(infoHash64);
					// A running task that is already complete is left as it is; any other task is
					// marked running with its failure cleared.
					if (task.Task.IsRunning && task.State.getCompleted()) {
						// task completed.
						return;
					}

					// restarting task.
					task.Task.IsRunning = true;
					task.State.setFailed(false);

					Log.Trace("Downloader: started task '" + infoHash64 + "'. Path: '" + task.Task.DownloadDir + "'.");

					UpdateWorker(task);
				}
			});
		} catch (final Exception err) {
			this.Log.Error(err, "Downloader: Exception starting download: " + err.getMessage());
			throw err;
		}
	}

	/**
	 * Stop downloading a torrent.
	 * 
	 * @param infoHash64
	 */
	@Override
	public void Stop(final String infoHash64) throws Exception {
		if (infoHash64 == null) {
			throw new IllegalArgumentException("infoHash64");
		}
		try {
			this.taskLoop.QueueWait(new RunAction() {
				public void run() throws Exception {
					final SyncTaskInfo task = GetFull(infoHash64);
					// UpdateWorker stops the active worker only if it belongs to this task.
					task.Task.IsRunning = false;

					Log.Trace("Downloader - Stop: stopped task '" + infoHash64 
							+ "'. Path: '" + task.Task.DownloadDir + "'.");

					UpdateWorker(task);
				}
			});
		} catch (final Exception err) {
			this.Log.Error(err, "Downloader: Exception stopping download: " + err.getMessage());
			throw err;
		}
	}

	@Override
	public void addStateChangedListener(final StateChangedListener stateChangedListener) {
		this.stateChangedListeners.add(stateChangedListener);
	}

	@Override
	public void close() {
		// Setting disposed first makes RestartWorker and UpdateWorker start no new worker after
		// close.
		this.disposed = true;
		if (this.currentTaskDownloader != null) {
			try {
				this.currentTaskDownloader.Stop();
			} catch (final Exception e) {
				this.Log.Error(e, "Downloader: Failed to stop download thread. Exception: " + e.getMessage());
			}
		}
		this.currentTaskDownloader = null;

		this.Log.Debug("Downloader:  SyncDownloader disposed.");
	}

	@Override
	public void removeStateChangedListener(final StateChangedListener stateChangedListener) {
		this.stateChangedListeners.remove(stateChangedListener);
	}

	/**
	 * Holds one task's copy, its normalized sub URL and its latest state, which OnStateChanged
	 * replaces.
	 */
	private class SyncTaskInfo {
		public SyncTaskInfo(final TorrentTask task, final String subUrl, final DownloadState state) {
			this.SubUrl = subUrl;
			this.Task = task;
			this.State = state;
		}

		public final String SubUrl;
		public final TorrentTask Task;
		public DownloadState State;
	}
}
