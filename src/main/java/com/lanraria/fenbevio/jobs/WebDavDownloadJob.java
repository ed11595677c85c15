/*
 * Downloads a configured set of files from a WebDAV server into a local folder as a persistent job
 * that can pick up where it stopped. RunMethod reads the job arguments and prepares the target
 * folder, then starts a worker thread that runs ExecProc and download. download resolves the file
 * list from glob patterns, a recursive listing or literal names, and streams each file from the
 * saved index onward. It appends to partial files through a Range request, waits for the download
 * time window and retries after some WebDAV errors. AbortMethod and close set the shared stopEvent
 * so that the next VerifyStopCondition throws. downloadedFileIndex and timeWithoutProgress are
 * written back to the arguments so that a later run continues.
 */
package com.lanraria.fenbevio.jobs;

import http.HttpStatus;

import strings.StringUtils;

import android.content.Context;

import app.files.FileUtils;
import app.files.PathUtils;

import bolts.Task;

import threading.ManualResetEvent;

import com.lanraria.objectmodel.system.Environment;
import com.lanraria.fenbevio.ArgumentNullOrBlankException;
import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.webdav.WebDavHelper;
import com.lanraria.fenbevio.webdav.WebDavHelper.DownloadTimeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

import webdav.WebDavClient;
import webdav.WebDavResource;

import webdav.WebDavException;

public class WebDavDownloadJob extends PersistentJob
{
	/**
	 * Thrown by VerifyStopCondition once stopEvent is set; ExecProc and download use isAborted to
	 * tell an abort request apart from a stop caused by close.
	 */
	public static class OperationAbortedException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public OperationAbortedException()
		{
			super("Operation aborted.");
		}

	}

	public static final String Name = "WebDavDownload";
	private static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.Jobs." + Name);
	/**
	 * Pause between retries of the file listing after a 401 response; the wait ends early with
	 * OperationAbortedException if stopEvent is set.
	 */
	private static final Duration PauseOnWebException = Duration.standardMinutes(5);

	/**
	 * Manual-reset event: once set by AbortMethod or close it stays set, so every later
	 * VerifyStopCondition throws. It is also the monitor held while SignalSaveState runs.
	 */
	private final ManualResetEvent stopEvent;
	private Thread execThread;
	private boolean started;
	/**
	 * Set only by AbortMethod; when false, a stop came from close and the job is left to continue
	 * later instead of being marked Aborted.
	 */
	private boolean isAborted;
	private Context context;
	private Environment environment;
	private WebDavHelper webDavHelper;
	private String targetLocation;
	private String fileNamesOrPatterns;
	private String fileNamesDelimiter;
	private String baseSourceFolder;
	private boolean keepDirectoryStucture;
	private boolean recursive;
	private boolean deleteAll;
	private boolean ignoreTimeWindow;
	private boolean overwrite;
	private boolean skipFailedFiles;
	private Duration jobTimeout;
	private boolean timeoutIsRelativeToLastReceivedByte;
	/**
	 * Elapsed time of the timeout strategy, persisted in whole seconds and fed back into
	 * OperationTimeoutStrategy so the timeout keeps counting across restarts.
	 */
	private Duration timeWithoutProgress = Duration.ZERO;

	/**
	 * Index into the resolved file list of the file being downloaded; -1 means no file was
	 * started. The list is resolved again on each run, so the index points to the same file only
	 * if the listing comes back in the same order.
	 */
	private int downloadedFileIndex;

	public WebDavDownloadJob(Context context, Environment environment, WebDavHelper webDavHelper)
	{
		super(Name);
		if (context == null)
			throw new IllegalArgumentException("context is null");
		if (environment == null)
			throw new IllegalArgumentException("environment is null");
		if (webDavHelper == null)
			throw new IllegalArgumentException("webDavHelper is null");

		this.context = context;
		this.environment = environment;
		this.webDavHelper = webDavHelper;
		stopEvent = new ManualResetEvent(false);
		started = false;
	}

	/**
	 * Returns true when the download may proceed. If the target exists and overwrite is off, it
	 * throws, or returns false when skipFailedFiles is set. If overwrite is on, the file is
	 * deleted; with skipFailedFiles a failed delete gives false instead of an error.
	 */
	private static boolean CheckTargetFileAndRemoveOrThrowIfExists(File targetFile, boolean overwrite, boolean skipFailedFiles) throws IOException
	{
		if (targetFile.exists())
		{
			if (!overwrite)
			{
				if (!skipFailedFiles)
					throw new IOException("File with the same name found '" + targetFile.getAbsolutePath() + "'");

				Log.Info("Skipped download of the file: {0}. ", targetFile.getAbsolutePath());
				return false;
			}

			if (skipFailedFiles)
			{
				if (!FileUtils.tryDeleteFile(targetFile, true))
				{
					Log.Info("HttpDownloader: skipped download of the file: " + targetFile + ". Could not delete the file.");
					return false;
				}
			}
			else
			{
				FileUtils.deleteFile(targetFile, true);
			}
		}

		return true;
	}

	/**
	 * Body of the worker thread. An abort request marks the job Aborted, a stop from close leaves
	 * the state as it is for a later run, and any other exception completes the job with a
	 * JobException result.
	 */
	private void ExecProc()
	{
		try
		{
			Log.Info("Download started.");
			download();
			SetState(JobExecutionState.Completed);
			Log.Info("Download completed.");
		}
		catch (OperationAbortedException | InterruptedException e)
		{
			if (isAborted)
			{
				Log.Info("Download aborted.");
				SetState(JobExecutionState.Aborted);
				SetErrorMessage("Job aborted by a request.");
			}
			else
			{
				Log.Info("Download aborted and will be continued later.");
			}
		}
		catch (Exception e)
		{
			Log.Info(e, "Download failed. Exception: {0}.", e.getMessage());
			SetResult(JobResult.JobException);
			SetErrorMessage("Download failed: " + e.getMessage());
			SetErrorCode(0);
			SetState(JobExecutionState.Completed);
		}

		// Reached on every path, because each catch above handles its exception instead of
		// rethrowing.
		SavePersistantState();
	}

	/**
	 * A non-empty local file sets resumed and asks only for the rest. For example, a 1000-byte
	 * partial file sends "bytes=1000-", and WriteStreamToFile appends the reply. A missing file
	 * becomes an IOException rather than a WebDavException, so download can skip it when
	 * skipFailedFiles is set.
	 */
	private InputStream GetDownloadStream(WebDavClient webDavClient,
										  String fileUrl, String fileName, File targetFile,
										  Ref<Boolean> resumed) throws IOException
	{
		try
		{
			boolean alreadyExists = targetFile.exists() && targetFile.length() != 0;
			resumed.set(alreadyExists);

			HashMap<String, String> headers = new HashMap<>();
			if (alreadyExists)
			{
				headers.put("Range", "bytes=" + Long.toString(targetFile.length()) + "-");
			}

			if (!webDavClient.exists(fileUrl))
				throw new IOException("File doesn't exist '" + fileName + "'.");

			return webDavClient.get(fileUrl, headers);
		}
		catch (WebDavException ex)
		{
			if (ex.getStatusCode() == HttpStatus.NotFound.getCode())
				throw new IOException("File doesn't exist '" + fileName + "'.");

			throw ex;
		}
	}

	/**
	 * Returns file paths relative to rootDirName. The first entry of each listing is skipped as
	 * the listed folder itself. A top-level "b.txt" becomes "/b.txt", stripped to "b.txt"; one in
	 * subfolder "sub" becomes "/sub/b.txt", stripped to "sub/b.txt".
	 */
	private static List<String> GetFileListFromWebDAV(WebDavClient webDavClient, String rootURL, String rootDirName, String dirName, boolean recursive)
			throws IOException
	{
		String dirUrl = rootDirName + (StringUtils.isEmpty(dirName) ? "" : "/" + dirName);
		dirName = dirName != null ? dirName : "";
		List<WebDavResource> items = webDavClient.list(rootURL + dirUrl);
		List<String> files = new ArrayList(items.size());
		boolean firstElement = false;
		for (WebDavResource item : items)
		{
			if (!firstElement)
			{
				firstElement = true;
				continue;
			}

			if (!item.isDirectory())
			{
				files.add(StringUtils.stripStart(dirName + "/" + item.getName(), "/"));
			}
			else if (recursive)
			{
				files.addAll(GetFileListFromWebDAV(webDavClient, rootURL, rootDirName, dirName + "/" + item.getName(), recursive));
			}
		}

		return files;
	}

	/**
	 * Uses one of three modes: glob patterns matched against a listing, literal names found
	 * anywhere in a recursive listing, or literal names used as given. A 401 response is retried
	 * in a loop with pauses until it succeeds or the job is stopped; other WebDAV errors
	 * propagate.
	 */
	private List<String> ResolveFileNames(WebDavClient webDavClient, String fullUrl, String fileNamesOrPatterns, boolean recursive, String baseSourceFolder, String delimiter) throws OperationAbortedException, InterruptedException, IOException
	{
		while (true)
		{
			try
			{
				Log.Info("Resolving files to download");

				if (fileNamesOrPatterns.contains("*") || fileNamesOrPatterns.contains("?"))
				{
					String filePattern = "";
					if (recursive)
					{
						// Prefix that accepts any number of leading folder segments. With it,
						// "*.txt" matches "a/b/x.txt", because "a/" and "b/" are consumed before
						// "[^/]*\.txt".
						filePattern += "([/\\\\]?[^/\\\\]+[/\\\\])*";
					}

					List<Pattern> patterns = new ArrayList<>();
					boolean allowOnWildcard = false;
					for (String patternString : StringUtils.split(fileNamesOrPatterns, delimiter))
					{
						patternString = StringUtils.stripStart(patternString.trim().replace("\\", "/"), "\\/");
						allowOnWildcard = allowOnWildcard || !StringUtils.isBlank(PathUtils.getDirectoryName(patternString));
						patterns.add(Pattern.compile(filePattern + convertGlobToRegex(patternString), Pattern.CASE_INSENSITIVE));
					}

					// Trailing separators are removed here, so a folder of only slashes becomes
					// empty and is rejected as the server root.
					baseSourceFolder = StringUtils.stripEnd(baseSourceFolder, "\\/");
					if (StringUtils.isEmpty(baseSourceFolder))
						throw new ArgumentNullOrBlankException("Root folder is not allowed");

					List<String> actualFiles = GetFileListFromWebDAV(webDavClient, fullUrl, baseSourceFolder, null, recursive || allowOnWildcard);
					List<String> matchedFiles = new ArrayList<>();
					for (String f : actualFiles)
					{
						for (Pattern p : patterns)
						{
							Matcher m = p.matcher(f);
							if (m.matches())
							{
								matchedFiles.add(StringUtils.stripStart(f, "\\/"));
								// Adds each listed file once, even when several patterns match it.
								break;
							}
						}
					}

					return matchedFiles;
				}
				else
				{
					// A name matches any listed path ending in "/" plus that name. Because of the
					// leading slash added to tmp, "x.txt" matches "x.txt" and "a/x.txt" but not
					// "ax.txt". A name given twice adds its matches twice.
					if (recursive)
					{
						List<String> actualFiles = GetFileListFromWebDAV(webDavClient, fullUrl, baseSourceFolder, null, recursive);
						List<String> matchedFiles = new ArrayList<>();
						String[] fileNames = StringUtils.split(fileNamesOrPatterns, delimiter);
						for (String f : fileNames)
						{
							f = normalizeToUrl(f, false, false);
							if (StringUtils.isEmpty(f))
							{
								continue;
							}

							for (String tmp : actualFiles)
							{
								tmp = "/" + StringUtils.stripStart(tmp, "/\\");
								if (StringUtils.endsWith(tmp, "/" + f))
								{
									matchedFiles.add(StringUtils.stripStart(tmp, "/\\"));
								}
							}
						}

						return matchedFiles;
					}
					else
					{
						// Makes no server call; whether each name exists is checked later by
						// GetDownloadStream.
						List<String> matchedFiles = new ArrayList<>();
						String[] fileNames = StringUtils.split(fileNamesOrPatterns, delimiter);
						for (String f : fileNames)
						{
							f = normalizeToUrl(f, false, false);
							if (!StringUtils.isEmpty(f))
							{
								matchedFiles.add(f);
							}
						}

						return matchedFiles;
					}
				}
			}
			catch (WebDavException ex)
			{
				Log.Info(ex,
						"Failed to get the list of files \"{0}\". Auth: {1}. Ex: {2}",
						baseSourceFolder, "basic", ex.getMessage());

				// Only 401 is retried; any other status ends resolving with the exception.
				if (ex.getStatusCode() != HttpStatus.Unauthorized.getCode())
					throw ex;

				VerifyStopCondition(PauseOnWebException);
			}
		}
	}

	private void SavePersistantState()
	{
		// Seconds are truncated, so 12.8 s is stored as 12.
		GetArguments().put("LastProcessedFileIndex", Integer.toString(downloadedFileIndex));
		GetArguments().put("TimeWOProgress", Long.toString(timeWithoutProgress.getStandardSeconds()));
		synchronized (stopEvent)
		{
			SignalSaveState();
		}
	}

	/**
	 * Saves only when the whole-second value changes: with 12 s stored, a past time of 12.8 s does
	 * nothing and 13.1 s saves. This keeps the once-per-iteration call in download from saving on
	 * every pass.
	 */
	private void UpdateArguments(OperationTimeoutStrategy timeoutStrategy)
	{
		int sec = (int)timeoutStrategy.PastTime().getStandardSeconds();
		if ((int)timeWithoutProgress.getStandardSeconds() != sec)
		{
			timeWithoutProgress = timeoutStrategy.PastTime();
			SavePersistantState();
		}
	}

	/**
	 * Waits up to p and returns at once when stopEvent is set. With Duration.ZERO it only polls,
	 * and with longer values it serves as a sleep that can be interrupted.
	 */
	private void VerifyStopCondition(Duration p) throws OperationAbortedException, InterruptedException
	{
		if (stopEvent.waitOne(p.getMillis()))
			throw new OperationAbortedException();
	}

	/**
	 * Checks the overall timeout first, then whether the configured window is too short. Outside
	 * the window it waits 300 seconds and returns false so the caller checks again. UpdateProgress
	 * means that, in relative mode, time spent waiting for the window does not count toward the
	 * timeout.
	 */
	private boolean WaitForDownloadTimeWindow(OperationTimeoutStrategy timeoutStrategy, Ref<Boolean> printLog) throws Exception
	{
		if (timeoutStrategy.IsTimeout())
		{
			throw new Exception("Download aborted by timeout.");
		}

		DownloadTimeInfo downloadTimeInfo = getDownloadTimeInfo();
		if (downloadTimeInfo.hasSmallDownloadTime())
		{
			throw new Exception("Configured download time is too short.");
		}

		if (!downloadTimeInfo.canStartDownload())
		{
			if (printLog.get())
			{
				Log.Debug("WebDavDownloadJob: Waiting for download time.");
			}
			VerifyStopCondition(Duration.standardSeconds(300));
			timeoutStrategy.UpdateProgress();
			return false;
		}

		return true;
	}

	/**
	 * Opens the target in append mode, so data received after a Range request continues the
	 * partial file. Returns true at end of stream and false when the time window has closed. An
	 * IOException with skipFailedFiles returns true, so the file is treated as done.
	 */
	private boolean WriteStreamToFile(byte[] buffer, File targetFile, InputStream inputStream, OperationTimeoutStrategy timeoutStrategy, int fileIndex) throws Exception
	{
		try
		{
			try (FileOutputStream fs = new FileOutputStream(targetFile, true))
			{
				VerifyStopCondition();
				int n = 0;

				DownloadTimeInfo downloadTimeInfo = getDownloadTimeInfo();
				do
				{
					int read = inputStream.read(buffer, 0, buffer.length);
					if (read <= 0)
						break;

					fs.write(buffer, 0, read);
					timeoutStrategy.UpdateProgress();
					// Keeps the index on the file being written; download() records it once the
					// target has passed the overwrite check.
					downloadedFileIndex = fileIndex;

					VerifyStopCondition();

					// The window is checked every 5000 reads; with the 4096-byte buffer that is up
					// to about 20 MB between checks. A false result makes download reopen the
					// stream with a Range request after waiting for the window.
					if (++n % 5000 == 0 && !downloadTimeInfo.canStartDownload())
					{
						return false;
					}
				}
				while (true);

				return true;
			}
		}
		catch (IOException e)
		{
			if (skipFailedFiles)
			{
				Log.Debug(
						"Download skipped for the file: {0}.",
						targetFile.getAbsolutePath());
				return true;
			}

			throw e;
		}
	}

	/**
	 * Converts a glob to a regex. '*' becomes "[^/]*" and does not cross folders, '?' matches any
	 * single character, "{a,b}" becomes "(a|b)" and a '!' right after '[' negates the class. For
	 * example, "log{1,2}?.txt" becomes "log(1|2).\.txt".
	 */
	public final static String convertGlobToRegex(String pattern)
	{
		StringBuilder sb = new StringBuilder(pattern.length());
		int inGroup = 0;
		int inClass = 0;
		int firstIndexInClass = -1;
		char[] arr = pattern.toCharArray();
		for (int i = 0; i < arr.length; i++)
		{
			char ch = arr[i];
			switch (ch)
			{
				case '\\':
					if (++i >= arr.length)
					{
						sb.append('\\');
					}
					else
					{
						char next = arr[i];
						switch (next)
						{
							// An escaped comma is emitted without a backslash, so it stays a
							// literal comma even inside a group instead of becoming '|'.
							case ',':
								break;
							case 'Q':
							case 'E':
								sb.append('\\');
							default:
								sb.append('\\');
						}
						sb.append(next);
					}
					break;
				case '*':
					if (inClass == 0)
						sb.append("[^/]*");
					else
						sb.append('*');
					break;
				case '?':
					if (inClass == 0)
						sb.append('.');
					else
						sb.append('?');
					break;
				case '[':
					inClass++;
					firstIndexInClass = i + 1;
					sb.append('[');
					break;
				case ']':
					inClass--;
					sb.append(']');
					break;
				case '.':
				case '$':
				case '%':
				case '(':
				case ')':
				case '+':
				case '@':
				case '^':
				case '|':
					// A '^' right after '[' is escaped too, so "[^a]" matches '^' or 'a'; negation
					// must be written with '!'.
					if (inClass == 0 || (firstIndexInClass == i && ch == '^'))
						sb.append('\\');
					sb.append(ch);
					break;
				case '!':
					if (firstIndexInClass == i)
						sb.append('^');
					else
						sb.append('!');
					break;
				case '{':
					inGroup++;
					sb.append('(');
					break;
				case '}':
					inGroup--;
					sb.append(')');
					break;
				case ',':
					if (inGroup > 0)
						sb.append('|');
					else
						sb.append(',');
					break;
				default:
					sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds a single client with credentials for the root URL's host and port, then downloads the
	 * resolved files one by one. Each file has its own retry loop.
	 */
	private void download() throws Exception
	{
		byte[] buffer = new byte[4096];
		OperationTimeoutStrategy timeoutStrategy = new OperationTimeoutStrategy(jobTimeout, timeoutIsRelativeToLastReceivedByte, timeWithoutProgress);
		File targetLoc = new File(targetLocation);
		targetLoc.mkdirs();

		String fullUrl = getTeamRootUrl();
		URL url = new URL(fullUrl);
		int port = url.getPort();
		if (port == -1)
		{
			// URL.getPort gives -1 when no port is written, so the scheme default is filled in to
			// match the port the Authenticator compares against.
			port = StringUtils.equals("https", url.getProtocol()) ? 443 : 80;
		}
		setCredentials(url.getHost(), port);
		WebDavClient webDavClient = webDavHelper.CreateWebDavClient();

		List<String> fileNames = ResolveFileNames(
				webDavClient,
				fullUrl,
				fileNamesOrPatterns,
				recursive,
				baseSourceFolder,
				fileNamesDelimiter);
		if (fileNames.isEmpty())
			throw new Exception("No file match found");

		// On a resumed run, for example with a saved index of 3, the loop starts at file 3. That
		// file skips the existence check below and continues through a Range request.
		for (int i = Math.max(0, downloadedFileIndex); i < fileNames.size(); i++)
		{
			String fileName = fileNames.get(i);
			// Without keepDirectoryStucture, "a/b/x.txt" is saved as "x.txt", so files with the
			// same name from different folders meet the overwrite check.
			File targetFile = new File(targetLoc, keepDirectoryStucture ? fileName : new File(fileName).getName());
			// Compares canonical paths, so a name using ".." to leave targetLoc is rejected.
			if (!isInsideFolder(targetLoc, targetFile))
				throw new IOException("File name leads outside of the target location '" + fileName + "'.");

			if (i > downloadedFileIndex && !CheckTargetFileAndRemoveOrThrowIfExists(targetFile, overwrite, skipFailedFiles))
				continue;
			downloadedFileIndex = i;

			VerifyStopCondition();
			fileName = WebDavHelper.EncodeFileNameToUrl(fileName);
			// baseSourceFolder keeps the trailing slash set in extractParameters, so the relative
			// name joins without a separator.
			String fileFullUrl = fullUrl + baseSourceFolder + fileName;
			Ref<Boolean> printLog = new Ref<>(Boolean.TRUE);

			// Loops until the file is written or skipped, or an exception ends the job. Exceptions
			// from WaitForDownloadTimeWindow leave before the try, so the finally below does not
			// run for them.
			while (true)
			{
				UpdateArguments(timeoutStrategy);
				if (!WaitForDownloadTimeWindow(timeoutStrategy, printLog))
				{
					printLog.set(Boolean.FALSE);
					continue;
				}

				try
				{
					Ref<Boolean> resumed = new Ref<Boolean>();
					try (InputStream input = GetDownloadStream(
							webDavClient, fileFullUrl, fileName, targetFile, resumed))
					{
						VerifyStopCondition();
						Log.Info("Prepare downloading the file (resumed={0}): {1}. Auth: basic", resumed.get(), fileFullUrl);

						File targetDir = new File(targetFile.getParent());
						targetDir.mkdirs();

						if (WriteStreamToFile(buffer, targetFile, input, timeoutStrategy, i))
						{
							Log.Info("Downloaded the file: {0}", targetFile);
							break;
						}
						printLog.set(Boolean.TRUE);
					}
				}
				catch (OperationAbortedException | InterruptedException e)
				{
					Log.Info(
							e,
							"Download aborted. File {0}. Ex: {1}",
							fileFullUrl, e.getMessage());

					if (isAborted)
					{
						if (targetFile.exists())
						{
							targetFile.delete();
							Log.Info(e, "Job aborted. Downloaded file part removed.");
						}
					}

					throw e;
				}
				catch (UnknownHostException e)
				{
					Log.Info(
							e,
							"Unknown host. File {0}. Ex: {1}",
							fileFullUrl, e.getMessage());

					throw new UnknownHostException("Unknown host. " + e.getMessage());
				}
				catch (WebDavException e)
				{
					// A non-2xx status ends the job with an IOException. The exception is a 400
					// response while a partial file exists: that file is deleted so the next
					// attempt downloads it whole without a Range header. Those cases, and
					// exceptions carrying a 2xx status, are retried after five minutes.
					if ((e.getStatusCode() / 100) != 2)
					{
						if (e.getStatusCode() != HttpStatus.BadRequest.getCode() || !targetFile.exists())
						{
							throw new IOException(MessageFormat.format("Status: {1}. Description: {2}", fileFullUrl, e.getStatusCode(), e.getMessage()));
						}

						targetFile.delete();
					}

					Log.Info(
							e,
							"Failed to download a file: {0}. Status: {1}. Description: {2}. Next try in 5 minutes.",
							fileFullUrl, e.getStatusCode(), e.getMessage());

					VerifyStopCondition(Duration.standardMinutes(5));
				}
				catch (IOException e)
				{
					Log.Info(
							e,
							"Failed to download a file {0}. Ex: {1}",
							fileFullUrl, e.getMessage());

					// Skipping moves on to the next file; downloadedFileIndex stays at this file
					// until the next one passes its check.
					if (skipFailedFiles)
					{
						Log.Info(
								e,
								"Download skipped for the file: {0}. Exception: {0}",
								fileName, e.getMessage());
						break;
					}

					throw e;
				}
				catch (Exception e)
				{
					Log.Debug(
							e,
							"Exception in thread - {0}", e.getMessage());

					// Removes the partial file, so this file will not be resumed.
					if (targetFile.exists())
						targetFile.delete();

					throw e;
				}
				finally
				{
					// Runs after every attempt, so elapsed time and the index are saved even when
					// the attempt throws.
					timeWithoutProgress = timeoutStrategy.PastTime();
					SavePersistantState();
				}
			}
		}
	}

	/**
	 * Reads and validates the job arguments and restores the resume state saved by
	 * SavePersistantState. "location" falls back to "targetlocation", and the path must be rooted
	 * after expansion. TimeoutInSec defaults to 86400 seconds, one day.
	 */
	private void extractParameters() throws JobException
	{
		boolean expandPath = GetArgumentByName("expandPath", "true", true).equalsIgnoreCase("true");

		targetLocation = GetArgumentAsPathByName("location", null);
		if (StringUtils.isBlank(targetLocation))
		{
			targetLocation = GetArgumentAsPathByName("targetlocation", null);
		}

		if (StringUtils.isBlank(targetLocation))
			throw new JobException(
					GetName(),
					"Argument \"Location\" missing or empty",
					JobResult.IncompleteJobInfo);

		if (expandPath)
			targetLocation = environment.expandPath(targetLocation);

		if (PathUtils.isRelativePath(targetLocation))
			throw new JobException(
					this,
					"Argument \"Location\" must be a rooted path",
					JobResult.RelativePathRejected);

		if (PathUtils.hasInvalidChars(targetLocation))
			throw new JobException(
					this,
					"Argument \"Location\" contains invalid characters",
					JobResult.IncompleteJobInfo);

		fileNamesOrPatterns = GetArgumentByName("filenames", "").trim();
		fileNamesDelimiter = GetArgumentByName("FileNamesDelimiter", ";");

		baseSourceFolder = GetArgumentByName("basesourcefolder", "", true);
		if (StringUtils.isBlank(baseSourceFolder))
			throw new JobException(
					GetName(),
					"Argument \"BaseSourceFolder\" missing or empty",
					JobResult.IncompleteJobInfo);

		// For example, "\docs\in " becomes "docs/in/": no leading slash, one trailing slash, then
		// URL-encoded.
		baseSourceFolder = normalizeToUrl(
				expandPath ? environment.expandPath(baseSourceFolder) : baseSourceFolder,
				false, true);
		baseSourceFolder = WebDavHelper.EncodeFileNameToUrl(baseSourceFolder);

		keepDirectoryStucture = GetArgumentByName("KeepDirectoryStructure", "false").equalsIgnoreCase("true");
		deleteAll = GetArgumentByName("deleteall", "false").equalsIgnoreCase("true");
		overwrite = GetArgumentByName("overwrite", "false").equalsIgnoreCase("true");
		recursive = GetArgumentByName("recursive", "false").equalsIgnoreCase("true");
		ignoreTimeWindow = GetArgumentByName("ignoretimewindow", "false").equalsIgnoreCase("true");
		skipFailedFiles = GetArgumentByName("IgnoreIndividualFileErrors", "false", true).equalsIgnoreCase("true");

		timeoutIsRelativeToLastReceivedByte = GetArgumentByName("TimeoutIsRelativeToLastReceivedByte", "false").equalsIgnoreCase("true");

		String timeoutInSec = GetArgumentByName("TimeoutInSec", "86400");
		int timeout;
		try
		{
			timeout = Integer.parseInt(timeoutInSec);
			jobTimeout = Duration.standardSeconds(timeout);
		}
		catch (Exception e)
		{
			throw new JobException(
					GetName(),
					"Could not parse 'TimeoutInSec' value '" + timeoutInSec + "' as int.",
					JobResult.IncompleteJobInfo);
		}

		downloadedFileIndex = Integer.parseInt(GetArgumentByName("LastProcessedFileIndex", "-1"));
		// Stored in seconds by SavePersistantState.
		timeWithoutProgress = Duration.standardSeconds(Long.parseLong(GetArgumentByName("TimeWOProgress", "0")));
	}

	private DownloadTimeInfo getDownloadTimeInfo()
	{
		// When the window is ignored, a fixed DownloadTimeInfo(0, 0) is used instead of the one
		// from webDavHelper.
		return ignoreTimeWindow ? new DownloadTimeInfo(0, 0) : webDavHelper.getDownloadTimeInfo();
	}

	private String getTeamRootUrl() throws Exception
	{
		String url = webDavHelper.getHttpRootUrl();
		if (StringUtils.isBlank(url))
			throw new Exception("Team root url is not defined");

		return url;
	}

	/**
	 * The added separator keeps "/data/out2/x" from counting as inside "/data/out".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;

		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Turns backslashes into slashes and then adds or strips the leading and trailing slash.
	 * Stripping removes every repeat, so "//a//" becomes "a" when both flags are false.
	 */
	private static String normalizeToUrl(String path, boolean startWithDelimiter, boolean endWithDelimiter)
	{
		path = path.trim().replace("\\", "/");

		if (startWithDelimiter && !path.startsWith("/"))
			path = "/" + path;
		if (!startWithDelimiter && path.startsWith("/"))
			path = StringUtils.stripStart(path, "/");

		if (endWithDelimiter && !path.endsWith("/"))
			path += "/";
		if (!endWithDelimiter && path.endsWith("/"))
			path = StringUtils.stripEnd(path, "/");
		return path;
	}

	/**
	 * Clears the folder only on a fresh run (index below 0), so a resumed job keeps its partial
	 * downloads. Any failure becomes a JobException with result CreateDirFailed.
	 */
	private void prepareDestinationPath(String destPath) throws JobException
	{
		try
		{
			File targetLoc = new File(destPath);
			if (targetLoc.exists() && targetLoc.isFile())
				throw new Exception("File with the same name found '" + targetLoc.getAbsolutePath() + "'");

			if (targetLoc.isDirectory() && deleteAll && downloadedFileIndex < 0)
			{
				FileUtils.deleteDirectoryContents(targetLoc, true, true);
			}

			if (!targetLoc.exists())
			{
				if (!targetLoc.mkdirs())
					throw new Exception("Could not create the directory '" + destPath + "'.");
			}
		}
		catch (Exception e)
		{
			throw new JobException(GetName(), "Create destination directory failed: " + e.getMessage(), 0, JobResult.CreateDirFailed, e);
		}
	}

	/**
	 * Installs a process-wide default Authenticator that returns the credentials only when the
	 * host and port of the request match; it returns null for any other request.
	 */
	private void setCredentials(String host, int port)
	{
		final String username = webDavHelper.getCredentialName();
		final String password = webDavHelper.getCredentialPassword();
		final PasswordAuthentication passwordAuthentication = new PasswordAuthentication(username, password.toCharArray());

		Authenticator.setDefault(new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				String authHost = getRequestingHost();

				if (authHost == null || !authHost.equals(host) || getRequestingPort() != port)
				{
					return null;
				}

				return passwordAuthentication;
			}
		});
	}

	/**
	 * Acts only once the worker thread exists. isAborted is set before stopEvent, so the worker
	 * sees an abort request when its next check throws and deletes the partial file.
	 */
	@Override
	protected Task<Boolean> AbortMethod()
	{
		if (execThread != null)
		{
			isAborted = true;
			stopEvent.set();
			Log.Info("Set aborted state.");
		}

		return Task.<Boolean>forResult(true);
	}

	@Override
	public boolean IsStartedAfterLoad()
	{
		return started;
	}

	/**
	 * Parses arguments, marks the job Running and prepares the folder before starting the worker.
	 * It then waits up to 10 seconds for the worker and returns true whether or not it finished.
	 */
	@Override
	protected Task<Boolean> RunMethod(ISuspendNextJob suspender) throws JobException
	{
		started = true;
		extractParameters();
		SetState(JobExecutionState.Running);

		prepareDestinationPath(targetLocation);

		execThread = new Thread(this::ExecProc, Name);
		execThread.start();

		try
		{
			execThread.join(10000);
		}
		catch (InterruptedException e)
		{
		}

		return Task.<Boolean>forResult(true);
	}

	/**
	 * Sets stopEvent without isAborted, so the worker stops as a pause rather than an abort. close
	 * waits up to 30 seconds for it and then saves the resume state.
	 */
	@Override
	public void close()
	{
		stopEvent.set();
		try
		{
			// - Wait until stop event will be processed.
			if (execThread != null)
				execThread.join(30000);
		}
		catch (InterruptedException e)
		{
		}

		if (execThread != null)
			SavePersistantState();

		super.close();
	}

	private void VerifyStopCondition() throws OperationAbortedException, InterruptedException
	{
		VerifyStopCondition(Duration.ZERO);
	}

	/**
	 * Measures elapsed time against the timeout. startTime is moved back by the persisted past
	 * time: with 120 s already used and a timeout of 86400 s, IsTimeout turns true after 86280
	 * more seconds. In relative mode UpdateProgress resets the start, so only time since the last
	 * progress counts.
	 */
	public static class OperationTimeoutStrategy
	{
		final private Duration timeout;
		final private boolean timeoutIsRelativToLastReceivedByte;
		private DateTime startTime;

		public OperationTimeoutStrategy(Duration timeout, boolean timeoutIsRelativToLastReceivedByte, Duration pastTime)
		{
			this.startTime = new DateTime(DateTimeZone.UTC).minus(pastTime);
			this.timeoutIsRelativToLastReceivedByte = timeoutIsRelativToLastReceivedByte;
			this.timeout = timeout;
		}

		public boolean IsTimeout()
		{
			return PastTime().getMillis() > timeout.getMillis();
		}

		public Duration PastTime()
		{
			DateTime now = new DateTime(DateTimeZone.UTC);
			// If the clock moved backward, startTime is pulled to now so the elapsed time never
			// goes negative.
			if (startTime.getMillis() > now.getMillis())
				startTime = now;

			return new Duration(startTime, new DateTime(DateTimeZone.UTC));
		}

		public void UpdateProgress()
		{
			if (timeoutIsRelativToLastReceivedByte)
			{
				startTime = new DateTime(DateTimeZone.UTC);
			}
		}
	}
}
