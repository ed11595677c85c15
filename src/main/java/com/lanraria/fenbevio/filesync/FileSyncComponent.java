/*
 * Keeps local folders in step with sync tasks read from a blackboard, downloading each task's
 * content and copying it to the task's destination folder. The constructor resolves and creates
 * the sync root folder, then registers for WebDAV root URL and download time changes. A root URL
 * change runs Restart, which installs a task-board change handler and calls
 * ReStartDownloadOrSchedule; that method creates a downloader only inside the allowed download
 * time window and schedules the next on/off toggle. Task changes run SyncTaskList, which matches
 * tasks against persisted per-folder states and adds, removes, starts or stops torrents.
 * Downloader state events run stateChanged, which reacts to disk space and copies completed
 * downloads once their appointment is due. Most of this work is queued on taskLoop, which owns the
 * downloader, knownFolderToTask and bytesDownloadedToCheck.
 */
package com.lanraria.fenbevio.filesync;

import strings.StringUtils;

import com.google.common.eventbus.EventBus;

import app.files.FileUtils;
import app.files.PathUtils;

import com.lanraria.objectmodel.system.Environment;
import com.lanraria.fenbevio.blackboard.BlackboardChangeType;
import com.lanraria.fenbevio.blackboard.BlackboardException;
import com.lanraria.fenbevio.blackboard.BlackboardInterface;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.blackboard.BlackboardPair;
import com.lanraria.fenbevio.blackboard.Expirable;
import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.webdav.DownloadTimeChangedListener;
import com.lanraria.fenbevio.webdav.HttpTeamRootUrlChangedListener;
import com.lanraria.fenbevio.webdav.WebDavHelper;
import com.lanraria.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

import validation.ArgumentChecks;

/**
 * Listens to three sources: downloader state changes (stateChanged), WebDAV root URL changes and
 * download time changes; no download runs until one of the WebDAV listeners fires.
 */
public class FileSyncComponent implements StateChangedListener, HttpTeamRootUrlChangedListener, DownloadTimeChangedListener
{

	/**
	 * eventBus and srLogger are checked for null, and ak_LoggerFactory and ak_BlackboardManager
	 * are dereferenced at once, so all four must be non-null; mb_Failed is set here when the sync
	 * root cannot be stored or created, and Restart reads it later.
	 */
	public FileSyncComponent (ILoggerFactory ak_LoggerFactory, BlackboardManagerInterface ak_BlackboardManager, ScheduledThreadPoolExecutor ak_Scheduler,
			final WebDavHelper webDavHelper, final Environment mk_Environment, final EventBus eventBus, Log srLogger)
	{
		ArgumentChecks.checkNotNull(eventBus, "eventBus");
		ArgumentChecks.checkNotNull(srLogger, "srLogger");
		this.srLogger = srLogger;
		this.eventBus = eventBus;
		loggerFactory = ak_LoggerFactory;
		Log = ak_LoggerFactory.Create("RemoteClient.FileSync");
		taskLoop = new TaskLoop("File sync task loop");
		knownFolderToTask = new HashMap<String, SyncTask>();
		bytesDownloadedToCheck = new HashMap<String, Long>();
		mb_Failed = false;
		blackboardManager = ak_BlackboardManager;
		// The task board stays open for the component's lifetime and is closed only in close().
		stCBoard = blackboardManager.Get(stCPrefix);
		ctSBoardPrefix = "CtS.ContentManagement.FolderSync.";
		// stateManager is handed to every SyncDownloader created later.
		stateManager = new TorrentClientStateManager(blackboardManager, "CtS.TorrentManager.Torrents.");

		this.mk_Environment = mk_Environment;
		scheduler = ak_Scheduler;
		this.webDavHelper = webDavHelper;

		// This board is opened only to read or refresh the sync root, and is closed in the finally
		// block below.
		final BlackboardInterface ctSContentBoard = blackboardManager.Get("CtS.ContentManagement.");
		try
		{
			final Ref<Expirable<String>> s_SyncRootFolder = new Ref<Expirable<String>>();
			// A stored root is reused only when the entry exists and its value is non-null;
			// otherwise the default path is stored.
			if (ctSContentBoard.TryGet("SyncRootFolder", s_SyncRootFolder) && s_SyncRootFolder.get().Value != null)
			{
				syncRootPath = s_SyncRootFolder.get().Value;
				// Refreshes the entry when it expires within 30 days. Example: expiry in 10 days,
				// minus 30 days gives 20 days ago, which is before now, so the entry is rewritten
				// with a fresh 730-day age.
				if (s_SyncRootFolder.get().ExpirationTime.minusDays(30).getMillis() < new DateTime().getMillis())
				{
					ctSContentBoard.Set("SyncRootFolder", syncRootPath, ExpirationAge);
				}
			}
			else
			{
				syncRootPath = GetDefaultSyncRootFolder();
				ctSContentBoard.Set("SyncRootFolder", syncRootPath, ExpirationAge);
			}
		}
		catch (final BlackboardException e)
		{
			// With mb_Failed set, directory creation below is skipped and Restart installs the
			// error handler instead of the sync handler.
			Log.Info(e, "Failed saving 'SyncRootFolder' info. Ex: " + e.getMessage());
			mb_Failed = true;
		}
		finally
		{
			ctSContentBoard.Close();
		}

		Log.Info("Sync root folder: " + syncRootPath);
		if (!mb_Failed)
		{
			// The expanded path replaces syncRootPath and is also published as the SyncRootFolder
			// environment variable.
			this.mk_Environment.addVariable("SyncRootFolder", syncRootPath = this.mk_Environment.expandPath(syncRootPath));
			final File sk_Dir = new File(syncRootPath);
			if (!sk_Dir.exists())
			{
				// If the folder cannot be created, the component is marked failed.
				if (!sk_Dir.mkdirs())
				{
					Log.Info("Failed to create sync-directory");
					mb_Failed = true;
				}
			}
		}

		// Any exception from the cleanup is swallowed; RemoveOldTargetFolders itself queues the
		// real work, so deletion runs as a second loop task.
		taskLoop.Queue(() -> {
			try
			{
				RemoveOldTargetFolders();
			}
			catch (final Exception ignore)
			{
			}
		});

		// Registered last, after every field used by the callbacks has been set.
		webDavHelper.addRootUrlChangedListener(this);
		webDavHelper.addDownloadTimeChangedListener(this);
	}

	/**
	 * Replaces the destination with a fresh copy of the download folder, removing whatever
	 * directory or file was there first so stale files cannot survive; the recursive flag comes
	 * from IsRecursive and is used for both the delete and the copy.
	 */
	private void CopyTorrentDirToTarget(final SyncTask ak_Task) throws IOException
	{
		if (ak_Task == null)
			throw new IllegalArgumentException("ak_Task");

		final boolean isRecursive = IsRecursive(ak_Task);

		final File d_DestinationDir = new File(ak_Task.DestinationDir);
		if (d_DestinationDir.exists())         // wipe target if exists
		{
			if (d_DestinationDir.isDirectory())
			{
				FileUtils.deleteDirectory(d_DestinationDir, isRecursive, true);
				Log.Trace("Deleted the directory '" + ak_Task.DestinationDir + "'");
			}

			// Checked after the directory branch; once a directory is deleted it is no longer a
			// file, so at most one branch acts.
			if (d_DestinationDir.isFile())
			{
				FileUtils.deleteFile(d_DestinationDir, true);
				Log.Trace("Deleted the file '" + ak_Task.DestinationDir + "'");
			}
		}

		// copy source to target

		d_DestinationDir.mkdirs();

		// The source is the torrent's download folder, and the target was created just above.
		FileUtils.copyDirectory(new File(ak_Task.TorrentTask.DownloadDir), d_DestinationDir, isRecursive, true, true);

		Log.Info(String.format("Torrent: %s. Copy from '%s' to '%s'.", ak_Task.TorrentInfoHash64, ak_Task.TorrentTask.DownloadDir, ak_Task.DestinationDir));
	}

	/**
	 * Replaces any current downloader and blocks until the loop has run the replacement. It then
	 * clears the per-downloader maps and fires a synthetic task change, so SyncTaskList hands
	 * every task to the new downloader again.
	 */
	private void CreateDownloader() throws Exception
	{
		if (mb_Disposed)
			return;

		taskLoop.QueueWait(() -> {
			// Checked again inside the task because close may run between queuing and execution.
			if (mb_Disposed)
				return;

			if (downloader != null)
				downloader.close();

			downloader = new SyncDownloader(loggerFactory, syncRootPath, httpTeamRootUrl, stateManager, webDavHelper, taskLoop);
			Log.Info("Using http-downloader.");

			// The new downloader holds no torrents, so no folder may count as already added and no
			// byte baseline from the old downloader may be kept.
			knownFolderToTask.clear();
			bytesDownloadedToCheck.clear();

			downloader.addStateChangedListener(this);
			// Empty key and null items stand for "everything changed"; OnTaskChange ignores its
			// arguments.
			OnTaskChange(stCBoard, BlackboardChangeType.AddOrModify, "", null, null);
		});
	}

	/**
	 * For each old file, looks for the file with the same path in the new torrent and deletes the
	 * local copy when length or MD5 differ. Matching files and files missing from the new torrent
	 * are left in place. Each old file is compared against the new list, so cost is old count
	 * times new count.
	 */
	private void DeleteChangedFiles(final TorrentTask oldTask, final TorrentTask newTask)
	{
		if (oldTask == null)
			throw new IllegalArgumentException("oldTask is null.");

		if (newTask == null)
			throw new IllegalArgumentException("newTask is null.");

		for (final TorrentFile oldFile : oldTask.GetTorrent().Files)
		{
			for (final TorrentFile newFile : newTask.GetTorrent().Files)
			{
				if (StringUtils.areEqual(oldFile.Path, newFile.Path))
				{
					if (oldFile.Length != newFile.Length || !Arrays.equals(oldFile.MD5, newFile.MD5))
					{
						new File(oldTask.DownloadDir, oldFile.Path).delete();
					}
					// Stops at the first path match, so only one new entry is compared per old
					// file.
					break;
				}
			}
		}
	}

    /**
     * Tries the delete up to 10 times with a one-second pause between tries and rethrows the tenth
     * IOException. Example: nine failures then success take about nine seconds. An interrupt
     * during the pause ends the retries with InterruptedException.
     */
    private void DeleteDirectory(String dirPath, boolean isRecursive) throws InterruptedException, IOException
    {
        File dir = new File(dirPath);
        int tryCount = 0;
        while (true)
        {
            try
            {
                FileUtils.deleteDirectory(dir, isRecursive, true);
                break;
            }
            catch (IOException e)
            {
                tryCount++;
                if (tryCount == 10)
                    throw e;
                Thread.sleep(RetryPauseOnFailedDelete.getMillis());
            }
        }
    }

	/**
	 * Blocks until the loop has run the teardown; the listener is removed before close, so this
	 * component stops receiving that downloader's state events.
	 */
	private void DestroyDownloader() throws Exception
	{
		if (mb_Disposed)
			return;

		taskLoop.QueueWait(() -> {
			if (!mb_Disposed && downloader != null)
			{
				downloader.removeStateChangedListener(this);
				downloader.close();
				downloader = null;
				Log.Info("Downloader destroyed.");
			}
		});
	}

	private String GetDefaultSyncRootFolder()
	{
		// store downloads info in application data
		return mk_Environment.expandPath("$(LanraRiaData)/FenbeVio/Sync");
	}

	/**
	 * True when any file path in the torrent contains a slash or a backslash, meaning it has
	 * subfolders. Example: "a.txt" alone gives false, while "docs/a.txt" gives true; an empty file
	 * list gives false.
	 */
	private boolean IsRecursive(final SyncTask stv_Task)
	{
		boolean isRecursive = false;
		for (final TorrentFile file : stv_Task.TorrentTask.GetTorrent().Files)
		{
			if (file.Path.contains("\\") || file.Path.contains("/"))
			{
				isRecursive = true;
				break;
			}
		}

		return isRecursive;
	}

	/**
	 * Any add, modify or remove on the task board triggers a full reconcile, whatever the key.
	 */
	private void OnTaskChange(final BlackboardInterface stv_BB, final BlackboardChangeType ce_ChangeType, final String ss_Key, final Expirable<Object> ack_OldItem, final Expirable<Object> ack_Item)
	{
		Log.Trace("tasks changed event");
		SyncTaskList(null);
	}

	/**
	 * Used only when the component has failed: drops states whose task is gone and marks every
	 * remaining task ServiceNotAvailable, writing event 8001 for each task on every board change.
	 */
	private void OnTaskChangeSetError(final BlackboardInterface stv_BB, final BlackboardChangeType ce_ChangeType, final String ss_Key, final Expirable<Object> ack_OldItem, final Expirable<Object> ack_Item)
	{
		taskLoop.Queue(() -> {
			try
			{
				final Map<String, SyncTask> folderToTask = getTasks();
				final Map<String, SyncTaskState> folderToState = getStates();
				// The keys are copied to an array first, because removing from the map while
				// iterating its live key set would throw ConcurrentModificationException.
				for (final String ss_Name : folderToState.keySet().toArray(new String[folderToState.size()]))
				// for all states: remove deleted tasks in case they got lost..
				{
					if (!folderToTask.containsKey(ss_Name))
					{
						RemoveState(ss_Name);
						folderToState.remove(ss_Name);
					}
				}
				for (final Map.Entry<String, SyncTask> stv_F2T : folderToTask.entrySet())
				{
					final String ss_Folder = stv_F2T.getKey();
					try
					{
						SyncTaskState state = folderToState.get(ss_Folder);
						// Tasks without a stored state get a fresh Downloading state before the
						// error is set on it.
						if (state == null)
						{
							final DateTime dt_NowUtc = new DateTime(DateTimeZone.UTC);
							state = new SyncTaskState(stv_F2T.getValue().TorrentInfoHash64, dt_NowUtc, SyncStage.Downloading, dt_NowUtc);
						}

						state.LastErrorText = null;
						state.LastError = SyncErrors.ServiceNotAvailable;

						SetState(ss_Folder, state);
						folderToState.put(ss_Folder, state);

						WriteSyncLogMessage(8001, "Synchronization of task '" + ss_Folder + "' not started. The synchronization component has not been initialized correctly.", 20);
					}
					catch (final Exception e)
					{
						Log.Error(e, "Failed to set the failed state:" + e.getMessage());
					}
				}
			}
			catch (final Exception e)
			{
				Log.Error(e, "Exception in OnTaskChangeSetError:" + e.getMessage());
			}
		});
	}

	/**
	 * Always tears down the downloader and any pending toggle first, then recreates the downloader
	 * only when a root URL is set and the current time allows downloading. It then reschedules
	 * itself for the next mode change, so it keeps toggling on its own. wasDownloaded is captured
	 * before StopDownload so a real change can be logged. Example: true before and canStart false
	 * gives "disabled".
	 */
	private void ReStartDownloadOrSchedule()
	{
		final FileSyncComponent self = this;
		taskLoop.Queue(() -> {
			boolean wasDownloaded = downloader != null;
			StopDownload();

			// With no URL, nothing is restarted and nothing is rescheduled.
			if (StringUtils.isNullOrEmpty(httpTeamRootUrl))
				return;

			final WebDavHelper.DownloadTimeInfo info = webDavHelper.getDownloadTimeInfo();

			// A download time that is too short disables downloading with no reschedule, so only a
			// later download time or URL change can start it again.
			if (info.hasSmallDownloadTime())
			{
				Log.Info("Download time is too short. Download is disabled");
				return;
			}

			if (info.hasSmallDownloadPause())
				Log.Info("Download idle time is too short and will be ignored.");

			boolean canStart = info.canStartDownload();
			if (canStart)
				CreateDownloader();

			// Event 6000 is written only when a pause is configured and the enabled state actually
			// flipped.
			if (info.hasDownloadPause() && wasDownloaded != canStart)
				WriteSyncLogMessage(6000, canStart ? "File synchronization enabled" : "File synchronization disabled", 20);

			// A toggle is scheduled only for a pause that is not too short; otherwise the
			// downloader, if created, runs without interruption. The scheduled call queues its
			// work on taskLoop again.
			if (info.hasDownloadPause() && !info.hasSmallDownloadPause())
			{
				long millis = info.getNextModeChangeTimeOffset().getMillis();
				downloadStartStopEvent = scheduler.schedule(() -> self.ReStartDownloadOrSchedule(), millis, TimeUnit.MILLISECONDS);
			}
		});
	}

	/**
	 * Deletes the destination folders of running tasks still in the Synchronizing stage, the stage
	 * a failed copy leaves behind, so a half-copied target is cleared. A task without a stored
	 * state fails on the state lookup and is logged, without stopping the other tasks.
	 */
	private void RemoveOldTargetFolders()
	{
		taskLoop.Queue(() -> {
			final Map<String, SyncTaskState> folderToState = getStates();
			for (final Map.Entry<String, SyncTask> stv_F2T : getTasks().entrySet())
			{
				if (stv_F2T.getValue().getState() != SyncState.Running)
				{
					continue;
				}

				final String ss_Folder = stv_F2T.getKey();
				final SyncTask stv_JobInfo = stv_F2T.getValue();
				try
				{
					final SyncTaskState state = folderToState.get(ss_Folder);
					if (state.Stage != SyncStage.Synchronizing)
					// only target folders of tasks in the SyncStage.Synchronizing stage are removed
					{
						continue;
					}

					final File dir = new File(stv_JobInfo.DestinationDir);

					if (dir.exists())
					{
						if (dir.isDirectory())
							FileUtils.deleteDirectory(dir, IsRecursive(stv_JobInfo), true);
						else
							dir.delete();
						Log.Trace("Deleted the folder/file '" + stv_JobInfo.DestinationDir + "'");
					}
				}
				catch (final Exception e)
				{
					Log.Error(e, "failed to delete old target folder. " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Opens the state board for this one removal and always closes it.
	 */
	private void RemoveState(final String as_Name)
	{
		if (as_Name == null)
			throw new IllegalArgumentException("as_Name");

		final BlackboardInterface ctSBoardSyncState = blackboardManager.Get(ctSBoardPrefix);
		try
		{
			ctSBoardSyncState.Remove(as_Name);
		}
		finally
		{
			ctSBoardSyncState.Close();
		}
	}

	/**
	 * On success, starts the download scheduling and publishes "CtS.ContentManagement.Active" as
	 * true. Any failure, whether earlier or here, publishes or leaves the failed path. Because
	 * each branch checks for a null handler, whichever handler the first call installs stays for
	 * later calls.
	 */
	private void Restart()
	{
		try
		{
			if (!mb_Failed)
			{
				ReStartDownloadOrSchedule();
				Log.Info("File synchronisation started. Url: " + httpTeamRootUrl);
			}
			blackboardManager.CmpNSetItem("CtS.ContentManagement.Active", !mb_Failed, DateTime.now().plus(ExpirationAge), ExpirationDiff);
		}
		catch (final Exception e)
		{
			Log.Warn("Failed to start file synchronisation. Exception: " + e.getMessage());
			mb_Failed = true;
		}

		// The error handler is also run once at once, so existing tasks are marked without waiting
		// for a board change.
		if (mb_Failed)
		{
			if (taskBlackboardChangedHandler == null)
			{
				final FileSyncComponent self = this;
				taskBlackboardChangedHandler = (ak_Board, ck_BlackboardChange, as_Property, ack_OldValue, ack_Value) -> self.OnTaskChangeSetError(ak_Board, ck_BlackboardChange, as_Property, ack_OldValue, ack_Value);
				blackboardManager.AddChangeHandler(stCPrefix, EnumSet.of(BlackboardChangeType.Remove, BlackboardChangeType.AddOrModify), taskBlackboardChangedHandler);
				OnTaskChangeSetError(stCBoard, BlackboardChangeType.AddOrModify, "", null, null);
			}
		}
		else
		{
			if (taskBlackboardChangedHandler == null)
			{
				final FileSyncComponent self = this;
				taskBlackboardChangedHandler = (ak_Board, ck_BlackboardChange, as_Property, ack_OldValue, ack_Value) -> self.OnTaskChange(ak_Board, ck_BlackboardChange, as_Property, ack_OldValue, ack_Value);
				blackboardManager.AddChangeHandler(stCPrefix, EnumSet.of(BlackboardChangeType.Remove, BlackboardChangeType.AddOrModify), taskBlackboardChangedHandler);
			}
		}
	}

	/**
	 * Keeps a single pending sync event and replaces it only when the new appointment is earlier
	 * or no event is pending. Example: with 12:20 pending, a request for 12:05 cancels it and
	 * schedules 12:05, while a request for 12:30 is ignored. A past appointment gives a negative
	 * delay, which the executor runs at once. nextSyncRun starts 20 years ahead, so the first
	 * request always wins.
	 */
	private void ScheduleEventToCopyCompletedTorrent(DateTime dt_NextAppointment)
	{
		Log.Debug("ScheduleEventToCopyCompletedTorrent enter: new = " + dt_NextAppointment.toString() + ", current = " + nextSyncRun.toString());

		if (nextSyncRun.getMillis() > dt_NextAppointment.getMillis() || syncEvent == null || syncEvent.isDone())
		{
			if (syncEvent != null && !syncEvent.isDone())
				syncEvent.cancel(false);

			nextSyncRun = dt_NextAppointment;
			// Millisecond values are zone-independent, so mixing UTC and default-zone DateTimes
			// here gives the right delay.
			final long i_EventsDelayMillis = nextSyncRun.getMillis() - new DateTime(DateTimeZone.UTC).getMillis();
			Log.Debug("ScheduleEventToCopyCompletedTorrent : scheduled in " + (i_EventsDelayMillis / 1000) + " sec.");

			// trigger event for file sync ...
			syncEvent = scheduler.schedule(() -> stateChanged(null), i_EventsDelayMillis, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Each state is written with the 730-day expiration, and the board is closed even when Set
	 * throws.
	 */
	private void SetState(final String as_Name, final SyncTaskState ak_State) throws BlackboardException
	{
		if (ak_State == null)
			throw new IllegalArgumentException("ak_State");

		final BlackboardInterface ctSBoardSyncState = blackboardManager.Get(ctSBoardPrefix);
		try
		{
			ctSBoardSyncState.Set(as_Name, ak_State, ExpirationAge);
		}
		finally
		{
			ctSBoardSyncState.Close();
		}
	}

	/**
	 * The pending toggle is cancelled before the teardown so it cannot restart the downloader
	 * afterwards; teardown failures are only logged.
	 */
	private void StopDownload()
	{
		if (downloadStartStopEvent != null)
			downloadStartStopEvent.cancel(false);
		downloadStartStopEvent = null;

		try
		{
			DestroyDownloader();
		}
		catch (final Exception e)
		{
			Log.Info(e, "Failed to destroy downloader. Exception: " + e.getMessage());
		}
	}

	/**
	 * Reconciles the task board with persisted states and the downloader in order. It drops states
	 * whose hash no longer matches the task, creates states for new tasks, and adds unknown or
	 * changed tasks to the downloader. It then removes vanished tasks and their download folders,
	 * deletes their states, and finally starts or stops each torrent.
	 */
	private void SyncTaskList(final Object ak_State)
	{
		if (mb_Disposed)
			return;

		taskLoop.Queue(() -> {
			if (mb_Disposed)
				return;

			// With no downloader, for example outside the download window, nothing is done until
			// CreateDownloader triggers a new pass.
			if (downloader == null)
				return;

			try
			{
				Map<String, SyncTask> folderToTask = null;
				Map<String, SyncTaskState> folderToState = null;
				try
				{
					folderToTask = getTasks();
					folderToState = getStates();

					for (final String ss_Key : folderToState.keySet().toArray(new String[folderToState.size()]))
					{
						final SyncTask sk_Task = folderToTask.get(ss_Key);

						// A state left from a different torrent for the same folder is discarded,
						// so the next phase creates a fresh one; states are reloaded after each
						// removal.
						if (sk_Task != null && !folderToState.get(ss_Key).TorrentInfoHash64.equalsIgnoreCase(sk_Task.TorrentInfoHash64))
						{
							RemoveState(ss_Key);
							folderToState = getStates();
						}
					}
				}
				catch (final Exception e)
				{
					throw new Exception("Failed to check changed folder content: " + e.getMessage(), e);
				}

				try
				{
					for (final String ss_Folder : folderToTask.keySet())
					{
						if (folderToState.containsKey(ss_Folder))
						{
							continue;
						}

						try
						{
							final DateTime dt_NowUtc = new DateTime(DateTimeZone.UTC);
							final SyncTaskState stv_State = new SyncTaskState(folderToTask.get(ss_Folder).TorrentInfoHash64, dt_NowUtc, SyncStage.Downloading, dt_NowUtc);

							SetState(ss_Folder, stv_State);
							folderToState.put(ss_Folder, stv_State);
						}
						catch (final Exception e)
						{
							Log.Error(e, "Exception adding new task state: " + e.getMessage());
						}
					}
				}
				catch (final Exception e)
				{
					throw new Exception("Failed to create state for new tasks: " + e.getMessage(), e);
				}

				for (final Map.Entry<String, SyncTask> stv_F2T : folderToTask.entrySet())
				{
					final SyncTask stv_JobInfo = stv_F2T.getValue();
					final String ss_Folder = stv_F2T.getKey();
					try
					{
						final SyncTaskState stv_State = folderToState.get(ss_Folder);

						// ________________
						// check if a new folder should be downloaded that has been downloaded before

						SyncTask stv_LastInfo = knownFolderToTask.get(ss_Folder);
						// True means this folder was already handed to the current downloader, so
						// it is not added again unless its hash changed.
						boolean queueInTorrentManager = stv_LastInfo != null;

						if (queueInTorrentManager && !stv_LastInfo.TorrentInfoHash64.equalsIgnoreCase(stv_JobInfo.TorrentInfoHash64))   // torrent changed -> restart
						{
							downloader.Remove(stv_LastInfo.TorrentInfoHash64);
							// destroy downloads that are no longer required
							DeleteChangedFiles(stv_LastInfo.TorrentTask, stv_JobInfo.TorrentTask);
							Log.Info("Changed content of '" + ss_Folder + "'. Path: '" + stv_JobInfo.TorrentTask.DownloadDir + "' - removed from the torrent manager.");
							queueInTorrentManager = false;
						}

						knownFolderToTask.put(ss_Folder, stv_JobInfo);
						// A task whose earlier add failed is not retried here; that state is only
						// dropped when the task's hash changes or the task is removed.
						if (!queueInTorrentManager && stv_State.LastError != SyncErrors.AddToTorrentFailed)
						{
							// The folder key is passed only when it contains a backslash;
							// otherwise an empty string is passed.
							downloader.Add(stv_JobInfo.TorrentTask, StringUtils.contains(ss_Folder, "\\") ? ss_Folder : "");
							DownloadState state = downloader.GetState(stv_JobInfo.TorrentInfoHash64);
							// This is the byte baseline that stateChanged compares against to
							// clear FirewallOrNatNotOpen once progress is seen.
							bytesDownloadedToCheck.put(ss_Folder, (state == null) ? 0L : state.getDownloadedBytes());
							Log.Info("Added task '" + stv_JobInfo.TorrentInfoHash64 + "'. Path: '" + stv_JobInfo.TorrentTask.DownloadDir + "' to the torrent manager.");
							stv_State.LastError = SyncErrors.None;
							if (stv_State.Stage == SyncStage.AddToTorrent)
							{
								stv_State.Stage = SyncStage.Downloading;
								stv_State.LastStepChangeTimeUtc = DateTime.now();
								stv_State.LastErrorText = null;
								Log.Info("Changed sync task '" + stv_JobInfo.TorrentInfoHash64 + "' state to '" + stv_State.Stage.toString() + "'");
							}

							// Captured so event 8000 is not written for a task that was already
							// synchronized before this downloader.
							boolean syncAlreadyCompleted = stv_State.IsSynchronized();
							SetState(ss_Folder, stv_State);
							folderToState.put(ss_Folder, stv_State);
							if (stv_State.LastError == SyncErrors.None && !syncAlreadyCompleted)
							{
								WriteSyncLogMessage(8000, "Synchronization of task '" + ss_Folder + "' started.", 20);
							}
							else if (stv_State.LastError == SyncErrors.FirewallOrNatNotOpen)
							{
								WriteSyncLogMessage(8002, "Synchronization of task '" + ss_Folder + "' could not be started because the firewall or NAT is not open for torrent traffic.", 30);
							}
						}
					}
					catch (final Exception e)
					{
						Log.Error(e, "Exception adding new task to the torrent manager: " + e.getMessage());

						// The failure is persisted as AddToTorrentFailed in the AddToTorrent
						// stage, which blocks automatic retries; if SetState throws here, the
						// outer catch ends this pass.
						DateTime dt_NowUtc = new DateTime(DateTimeZone.UTC);
						SyncTaskState state = new SyncTaskState(folderToTask.get(ss_Folder).TorrentInfoHash64, dt_NowUtc, SyncStage.AddToTorrent, dt_NowUtc);
						state.LastErrorText = e.getMessage();
						state.LastError = SyncErrors.AddToTorrentFailed;
						SetState(ss_Folder, state);
						folderToState.put(ss_Folder, state);
						WriteSyncLogMessage(8002, "Synchronization of task '" + ss_Folder + "' could not be started: " + e.getMessage(), 30);
					}
				}

				{
					// The keys are snapshotted because entries are removed inside the loop.
					final String[] jobFolders = knownFolderToTask.keySet().toArray(new String[knownFolderToTask.size()]);
					for (final String ss_Folder : jobFolders)
					{
						if (!folderToTask.containsKey(ss_Folder)) // task was removed
						{
							final SyncTask stv_JobInfo = knownFolderToTask.remove(ss_Folder);
							final SyncTaskState sk_FenbeVioPrevTaskState = folderToState.get(ss_Folder);
							// Tasks whose add failed never reached the downloader, so there is
							// nothing to remove or delete for them.
							if (sk_FenbeVioPrevTaskState.LastError != SyncErrors.AddToTorrentFailed)
							{
								bytesDownloadedToCheck.remove(ss_Folder);
								try
								{
									// remove from torrent manager
									downloader.Remove(stv_JobInfo.TorrentInfoHash64);
									WriteSyncLogMessage(8004, "Synchronization of the task '" + ss_Folder + "' stopped.", 20);

									// Uses the retrying delete, since the downloader may still
									// hold files briefly after removal.
									DeleteDirectory(stv_JobInfo.TorrentTask.DownloadDir, IsRecursive(stv_JobInfo));
									Log.Info("Removed the download directory '" + stv_JobInfo.TorrentTask.DownloadDir + "'");
								}
								catch (final Exception e)
								{
									Log.Error(e, "Exception removing torrent '" + ss_Folder + "' from the manager: " + e.getMessage());
								}
							}
						}
					}
				}
				{
					// States are removed only after the block above, which still reads the removed
					// tasks' LastError.
					final String[] fenbeVioStates = folderToState.keySet().toArray(new String[folderToState.size()]);
					for (final String ss_Folder : fenbeVioStates)
					{
						if (!folderToTask.containsKey(ss_Folder)) // task was removed
						{
							RemoveState(ss_Folder);
							folderToState.remove(ss_Folder);
						}
					}
				}

				// check if torrents that are running should be started and torrents that should be stopped
				for (final Map.Entry<String, SyncTask> stv_F2T : folderToTask.entrySet())
				{
					final String ss_Folder = stv_F2T.getKey();
					final SyncTask stv_JobInfo = stv_F2T.getValue();

					final SyncTaskState sk_FenbeVioPrevTaskState = folderToState.get(ss_Folder);
					if (sk_FenbeVioPrevTaskState != null && sk_FenbeVioPrevTaskState.LastError == SyncErrors.AddToTorrentFailed)
					{
						// do nothing...
					}
					else
					{
						final String s_InfoHash = stv_JobInfo.TorrentInfoHash64;
						try
						{
							// Any exception from Get, Start or Stop marks the task
							// TorrentStartStopFailed and reloads the state map.
							downloader.Get(s_InfoHash);
							if (stv_JobInfo.TorrentTask.IsRunning)
							{
								downloader.Start(s_InfoHash);

								Log.Info(String.format("Started the torrent (%s), Hash = %s: ", ss_Folder, s_InfoHash));
							}
							else
							{
								downloader.Stop(s_InfoHash);

								Log.Info(String.format("Stopped the torrent (%s), Hash = %s: ", ss_Folder, s_InfoHash));
							}
						}
						catch (final Exception e)
						{
							Log.Error(e, String.format("Exception %s the torrent (%s), Hash = %s: ", stv_JobInfo.TorrentTask.IsRunning ? "starting" : "stopping", ss_Folder, s_InfoHash) + e.getMessage());

							final SyncTaskState stv_FailedState = folderToState.get(ss_Folder);
							stv_FailedState.LastErrorText = e.getMessage();
							stv_FailedState.LastError = SyncErrors.TorrentStartStopFailed;
							SetState(ss_Folder, stv_FailedState);
							folderToState = getStates();
						}
					}
				}
			}
			catch (final Exception e)
			{
				// A failure that escapes the phases ends this pass; the next board change or
				// CreateDownloader runs a new one.
				Log.Warn(e, "Exception:" + e.getMessage());
			}
		});
	}

	/**
	 * Builds a new map from every entry under the state prefix. An entry that cannot be cast is
	 * logged and skipped, and a failure while enumerating returns whatever was read so far,
	 * possibly an empty map.
	 */
	private Map<String, SyncTaskState> getStates()
	{
		final Map<String, SyncTaskState> folderToState = new HashMap<String, SyncTaskState>();
		final BlackboardInterface ctSBoardSyncState = blackboardManager.Get(ctSBoardPrefix);
		try
		{
			try
			{
				Iterator<BlackboardPair> e = ctSBoardSyncState.FindAll("*").iterator();
				while (e.hasNext())
				{
					final BlackboardPair stv_F2S = e.next();
					try
					{
						folderToState.put(stv_F2S.Key, (SyncTaskState) stv_F2S.Value.Value);
					}
					catch (final Exception e1)
					{
						Log.Error(e1, "Exception getting state: " + e1.getMessage());
					}
				}
			}
			catch (final Throwable e)
			{
				Log.Error(e, "Exception getting states: " + e.getMessage());
			}
		}
		finally
		{
			ctSBoardSyncState.Close();
		}

		return folderToState;
	}

	/**
	 * Reads every task from the task board, expands its download and destination folders and
	 * normalizes file paths in place. A task that fails expansion, or whose two folders are equal,
	 * gets an AddToTorrentFailed state and event 8002 on every call, yet the finally block still
	 * puts it in the map. A value that is not a SyncTask fails the cast before the inner try and
	 * is left out.
	 */
	private Map<String, SyncTask> getTasks()
	{
		final Map<String, SyncTask> folderToTask = new HashMap<String, SyncTask>();
		try
		{
			for (final BlackboardPair stv_F2T : stCBoard.FindAll("*"))
			{
				final String s_Folder = stv_F2T.Key;
				try
				{
					SyncTask stv_Task = (SyncTask) stv_F2T.Value.Value;
					try
					{
						stv_Task.TorrentTask.DownloadDir = mk_Environment.expandPath(stv_Task.TorrentTask.DownloadDir);
						for (TorrentFile torrentFile : stv_Task.TorrentTask.GetTorrent().Files)
						{
							torrentFile.Path = PathUtils.normalizePath(torrentFile.Path);
						}

						stv_Task.DestinationDir = mk_Environment.expandPath(stv_Task.DestinationDir);

						// Example: both folders expand to the same path, so the task is rejected
						// here, because the copy step wipes the destination before copying from
						// the download folder.
						if (StringUtils.areEqual(stv_Task.DestinationDir, stv_Task.TorrentTask.DownloadDir))
						{
							throw new Exception("Download and destination directories are the same.");
						}
					}
					catch (final Exception e)
					{
						// if expansion failed -> can not work

						DateTime dt_NowUtc = new DateTime(DateTimeZone.UTC);
						SyncTaskState stv_State = new SyncTaskState(stv_Task.TorrentInfoHash64, dt_NowUtc, SyncStage.AddToTorrent, dt_NowUtc);
						stv_State.LastErrorText = e.getMessage();
						stv_State.LastError = SyncErrors.AddToTorrentFailed;
						SetState(s_Folder, stv_State);

						WriteSyncLogMessage(8002, "Synchronization of task '" + s_Folder + "' could not be started: " + e.getMessage(), 30);
						throw e;
					}
					finally
					{
						folderToTask.put(s_Folder, stv_Task);
					}
				}
				catch (final Exception e)
				{
					Log.Error(e, "Exception getting task: " + e.getMessage());
				}
			}
		}
		catch (final BlackboardException e)
		{
			Log.Error(e, "Exception: " + e.getMessage());
		}

		return folderToTask;
	}

	/**
	 * Callers mostly pass level 20 for progress and 30 for problems, with the event ID telling the
	 * kind of message.
	 */
	private void WriteSyncLogMessage(final int ai_EventID, final String as_Text, final int ai_Level)
	{
		srLogger.recordWithProperties(ai_Level, "RemoteClient", ai_EventID, as_Text, null);
	}

	/**
	 * Sets mb_Disposed first, so work still queued on the loop exits early. It then unregisters
	 * listeners and cancels both scheduled events. The downloader is closed through the loop so it
	 * does not overlap loop work, and errors from that are ignored. Last, the loop, the change
	 * handler, the task board and the state manager are released.
	 */
	public void close()
	{
		mb_Disposed = true;
		Log.Info("Disposing...");

		webDavHelper.removeRootUrlChangedListener(this);
		webDavHelper.removeDownloadTimeChangedListener(this);
		if (scheduler != null)
		{
			if (syncEvent != null)
			{
				syncEvent.cancel(false);
				syncEvent = null;
			}

			if (downloadStartStopEvent != null)
			{
				downloadStartStopEvent.cancel(false);
				downloadStartStopEvent = null;
			}
			scheduler = null;
		}

		if (downloader != null)
		{
			try
			{
				taskLoop.QueueWait(() -> {
					downloader.close();
				});
			}
			catch (final Exception ignore)
			{
			}
			finally
			{
				downloader = null;
			}
		}
		if (taskLoop != null)
			taskLoop.close();
		taskLoop = null;
		if (blackboardManager != null)
		{
			blackboardManager.RemoveChangeHandler(taskBlackboardChangedHandler);
			if (stCBoard != null)
				stCBoard.Close();
			stateManager.close();
			blackboardManager = null;
		}
		Log.Info("disposed.");
	}

	/**
	 * Re-evaluates the download window at once; the method itself cancels any pending toggle.
	 */
	@Override
	public void downloadTimeChanged()
	{
		if (mb_Disposed)
			return;

		ReStartDownloadOrSchedule();
	}

	// _______________
	// http root url changed listener
	@Override
	public void httpTeamRootUrlChanged(String url)
	{
		httpTeamRootUrl = url;
		taskLoop.Queue(() -> {
			if (StringUtils.isNullOrEmpty(httpTeamRootUrl))
			{
				StopDownload();
				return;
			}

			Restart();
		});
	}


	// _______________
	@Override
	public void stateChanged(final StateChangedEvent event)
	{
		boolean canStart = true;
		boolean canStop = false;
		String statefs = "";
		try
		{
			statefs = syncRootPath;
			long space = FileUtils.getAvailableBytes(statefs);
			canStart = space > MI_DISKSPACE_UP_LIMIT;
			canStop = space < MI_DISKSPACE_DOWN_LIMIT;
		}
		catch (final Exception exception)
		{
			final Throwable exc = exception;
			Log.Error(exc, "Could not get available disk space'" + statefs + "'. Exception: " + exc.getMessage());
		}

		final boolean b_CanStartGf = canStart;
		final boolean b_CanStopGf = canStop;

		taskLoop.Queue(() -> {
			if (mb_Disposed)   // already disposed, so skip actual work
			{
				return;
			}

			if (downloader == null)   // if no downloader, don't bother to do anything
			{
				return;
			}

			final Map<String, SyncTask> folderToTask = getTasks();
			for (final Map.Entry<String, SyncTask> stv_F2T : folderToTask.entrySet())
			{
				final String ss_Folder = stv_F2T.getKey();
				final SyncTask stv_JobInfo = stv_F2T.getValue();
				final String s_InfoHash = stv_JobInfo.TorrentInfoHash64;
				try
				{
					final DownloadState torrentState = downloader.GetState(s_InfoHash);
					if (torrentState == null)   // if torrent is not found in the downloader just skip it
						continue;
					// States are reread for each task, so writes made for earlier tasks in this
					// pass are seen.
					final SyncTaskState stv_State = getStates().get(ss_Folder);

					if (stv_State.LastError == SyncErrors.AddToTorrentFailed)   // added to torrent failed before -> will not be retried automatically -> skip
						continue;

					if (stv_State.LastError == SyncErrors.FirewallOrNatNotOpen)
					{
						// Only progress past the baseline recorded when the task was added clears
						// the firewall error.
						Long downloadedOnLastCheck = bytesDownloadedToCheck.get(ss_Folder);
						if (downloadedOnLastCheck != null && downloadedOnLastCheck < torrentState.getDownloadedBytes())
						{
							stv_State.LastError = SyncErrors.None;
							SetState(ss_Folder, stv_State);
							WriteSyncLogMessage(8003, "Synchronization of task '" + ss_Folder + "' has been resumed.", 20);
						}
					}

					if (stv_State.IsSynchronized())   // already synchronized
						continue;

					// if forecasted state is 'not enough space' - check the life situation and either start the torrent or not
					if (stv_State.LastError == SyncErrors.NotEnoughDiskSpace && (b_CanStartGf || torrentState.getCompleted()))
					{
						downloader.Start(stv_JobInfo.TorrentInfoHash64);
						Log.Trace("Started torrent: enough disk space - " + stv_JobInfo.TorrentInfoHash64);
						stv_State.LastError = SyncErrors.None;
						stv_State.LastErrorText = null;
						SetState(ss_Folder, stv_State);
						if (stv_State.LastError != SyncErrors.FirewallOrNatNotOpen)
							WriteSyncLogMessage(8003, "Synchronization of task '" + ss_Folder + "' has been resumed.", 20);
					}

					// chek if forecasted state is 'started' - in this case some of the started torrent may cause 'not enough disk space' state
					if ((stv_State.LastError == SyncErrors.None || stv_State.LastError == SyncErrors.FirewallOrNatNotOpen) && b_CanStopGf && !torrentState.getCompleted())
					{
						downloader.Stop(stv_JobInfo.TorrentInfoHash64);
						Log.Trace("Stopped torrent: not enough disk space - " + stv_JobInfo.TorrentInfoHash64);
						stv_State.LastError = SyncErrors.NotEnoughDiskSpace;
						stv_State.LastErrorText = null;
						SetState(ss_Folder, stv_State);
						WriteSyncLogMessage(8002, "Synchronization of task '" + ss_Folder + "' stopped: Not enough disk space.", 30);
						continue;
					}

					// check if the torrent failed while the sync state has no error
					if (torrentState.getFailed() && !stv_State.HasError())
					{
						stv_State.LastError = SyncErrors.TorrentStopped;
						stv_State.LastErrorText = null;
						String s_ErrorMsg = (torrentState.getMessage() != null) ? torrentState.getMessage() : "An unknown torrent error occured.";
						SetState(ss_Folder, stv_State);
						WriteSyncLogMessage(8002, "Synchronization of task '" + ss_Folder + "' stopped: " + s_ErrorMsg, 30);
						continue;
					}

					if (torrentState.getCompleted())
					{
						// copy once the task's MinSyncTimeUtc appointment has come, otherwise schedule the next check for it

						DateTime nowUtc = new DateTime(DateTimeZone.UTC);

						// An appointment within the next 20 seconds counts as due. Example:
						// MinSyncTimeUtc 12:00:15 with now 12:00:00 copies now.
						if (stv_JobInfo.MinSyncTimeUtc.getMillis() <= nowUtc.plusSeconds(20).getMillis())
							try
							{
								CopyTorrentDirToTarget(stv_JobInfo);

								stv_State.LastErrorText = null;
								stv_State.LastError = SyncErrors.None;
								stv_State.Stage = SyncStage.Synchronized;
								stv_State.LastStepChangeTimeUtc = nowUtc;
								Log.Debug("Changed sync task '" + stv_JobInfo.TorrentInfoHash64 + "' state to '" + stv_State.Stage.toString() + "'");
								SetState(ss_Folder, stv_State);

								eventBus.post(new SyncTaskCompletedEvent(ss_Folder, stv_JobInfo));

								WriteSyncLogMessage(8001, "Synchronization of task '" + ss_Folder + "' completed.", 20);
							}
							catch (final Exception e)
							{
								// retry in 20 minutes
								ScheduleEventToCopyCompletedTorrent(nowUtc.plusMinutes(20));

								stv_State.LastErrorText = e.getMessage();
								stv_State.LastError = SyncErrors.CopyFailed;
								stv_State.Stage = SyncStage.Synchronizing;
								Log.Trace("Changed sync task '" + stv_JobInfo.TorrentInfoHash64 + "' state to '" + stv_State.Stage.toString() + "'");
								stv_State.LastStepChangeTimeUtc = nowUtc;
								SetState(ss_Folder, stv_State);
								WriteSyncLogMessage(8001, "Synchronization of task '" + ss_Folder + "' could not be completed: Failed to copy files to target directory.", 30);
							}
						else
						{
							// The stage is written only when it changes, so repeated events before
							// the appointment do not rewrite the state.
							ScheduleEventToCopyCompletedTorrent(stv_JobInfo.MinSyncTimeUtc);
							if (stv_State.Stage != SyncStage.WaitForAppointment)
							{
								stv_State.LastErrorText = null;
								stv_State.LastError = SyncErrors.None;
								stv_State.Stage = SyncStage.WaitForAppointment;
								stv_State.LastStepChangeTimeUtc = nowUtc;
								Log.Debug("Changed sync task '" + stv_JobInfo.TorrentInfoHash64 + "' state to '" + stv_State.Stage.toString() + "'");
								SetState(ss_Folder, stv_State);
							}
						}
					}
				}
				catch (final TorrentNotFoundException ignore)
				{
					// Logged at info level, since the downloader may not yet know a task that is
					// on the board.
					Log.Info(ignore, "Exception sync folder (is Ok during startup): " + ignore.getMessage());
				}
				catch (final Exception e)
				{
					Log.Error(e, "Exception sync folder: " + e.getMessage());
				}
			}

			if (!b_CanStartGf)   // not enough disk space to start any torrent
			{
				// check every 5 minutes...
				ScheduleEventToCopyCompletedTorrent(new DateTime(DateTimeZone.UTC).plusMinutes(5));
			}
		});
	}

    // ________________
	// Ressources

	private final Duration RetryPauseOnFailedDelete = Duration.standardSeconds(1);
	/**
	 * Task definitions board under stCPrefix, opened in the constructor and closed in close().
	 */
	private final BlackboardInterface stCBoard;
	/**
	 * Per-folder SyncTaskState entries live under this prefix; the board is opened and closed on
	 * each access.
	 */
	private final String ctSBoardPrefix;
	private final Environment mk_Environment;
	/**
	 * Downloaded bytes per folder at the time it was added to the current downloader.
	 */
	private final Map<String, Long> bytesDownloadedToCheck;
	/**
	 * Tasks handed to the current downloader, keyed by folder; cleared whenever the downloader is
	 * recreated.
	 */
	private final Map<String, SyncTask> knownFolderToTask;
	private final boolean FirewallIsOpen = true;
	/**
	 * 200 * 1024 * 1024 = 209,715,200 bytes, which still fits in an int.
	 */
	private static final int MI_DISKSPACE_UP_LIMIT = 200 * 1024 * 1024;
	private static final int MI_DISKSPACE_DOWN_LIMIT = 100 * 1024 * 1024;
	private final EventBus eventBus;
	private final ILogger Log;
	private final ILoggerFactory loggerFactory;
	private final TorrentClientStateManager stateManager;
	private final WebDavHelper webDavHelper;
	/**
	 * Receives the numbered sync events written by WriteSyncLogMessage.
	 */
	private final Log srLogger;

	/**
	 * Installed once by Restart and removed in close().
	 */
	private BlackboardManagerInterface.BlackboardChangeHandler taskBlackboardChangedHandler;

	/**
	 * The expiration for every blackboard entry this component writes.
	 */
	private static final Duration ExpirationAge = Duration.standardDays(730);
	/**
	 * Passed only to CmpNSetItem for the Active flag.
	 */
	private static final Duration ExpirationDiff = Duration.standardDays(365);
	private BlackboardManagerInterface blackboardManager;
	/**
	 * Starts 20 years ahead so the first scheduling request is always earlier.
	 */
	private DateTime nextSyncRun = new DateTime().plusYears(20);
	private ScheduledThreadPoolExecutor scheduler;
	/**
	 * Pending toggle scheduled by ReStartDownloadOrSchedule; cancelled on restart, stop and close.
	 */
	private ScheduledFuture<?> downloadStartStopEvent;
	/**
	 * Pending sync event from ScheduleEventToCopyCompletedTorrent, which calls stateChanged(null).
	 */
	private ScheduledFuture<?> syncEvent;
	/**
	 * Written by the URL listener and read by loop tasks; null or empty means downloading stays
	 * stopped.
	 */
	private String httpTeamRootUrl;

	// ______________
	// Members
	private String syncRootPath;
	private boolean mb_Failed;
	/**
	 * Set only by close(); queued tasks check it before touching the downloader.
	 */
	private boolean mb_Disposed = false;
	private TaskLoop taskLoop;
	/**
	 * Null while there is no URL or the time window forbids downloading; created and destroyed on
	 * the task loop.
	 */
	private IDownloader downloader;
	/**
	 * Prefix of the task definitions board that drives all reconciling.
	 */
	private static final String stCPrefix = "StC.ContentManagement.FolderSync.";

}
