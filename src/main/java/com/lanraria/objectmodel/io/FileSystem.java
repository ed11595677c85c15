package com.lanraria.objectmodel.io;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import lifecycle.Disposable;

import app.files.ErrorReporter;

import com.google.inject.Inject;
import com.lanraria.core.ContextProvider2;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.threading.ErrorCapturingTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

/**
 * Provides access to the file system.
 */
@RPCInterface("io.filesystem")
public class FileSystem implements Disposable {

	public static final String ENCODING_UTF_8 = "utf8";
	public static final int STREAM_BUFFER_SIZE = 8192;

	private static final Object sync = new Object();
	int nextFileStreamID = 0;
	final HashMap<Integer, BufferedReader> openFileStreamReaders = new HashMap<Integer, BufferedReader>();
	final HashMap<Integer, BufferedWriter> openFileStreamWriters = new HashMap<Integer, BufferedWriter>();
	final ExecutorService executorService;
	final ObjectModel objectModel;
	private final ContextProvider2 contextProvider;

	@Inject
	public FileSystem(ObjectModel objectModel, ExecutorService executorService, ContextProvider2 contextProvider) {
		this.executorService = executorService;
		this.objectModel = objectModel;
		this.contextProvider = contextProvider;
	}

	private void closeStreams(HashMap<Integer, ? extends Closeable> streams) {
		for (int i : streams.keySet()) {
			Closeable s = streams.get(i);
			try {
				s.close();
			} catch (IOException e) {
				Log.e("FileSystem", "Error when closing file with id: " + i);
			}
		}
	}

	private int getNextFileStreamID() {
		synchronized (sync) {
			return nextFileStreamID++;
		}
	}

	/**
	 * Copies a file asynchronously.
	 * 
	 * @param source The source path and filename.
	 * @param destination The destination path and filename.
	 * @param cb Callback reference. 
	 */
	public void copy(String source, String destination, int cb) {
		CopyAction action = new CopyAction(objectModel, cb, source, destination);
		executorService.submit(action);
	}

	/**
	 * Creates a new directory asynchronously.
	 * 
	 * @param directory The directory name
	 * @param cb Callback reference. 
	 */
	@MethodAccessibleUnlicensed
	public void createDirectory(String directory, int cb) {
		CreateDirectoryAction action = new CreateDirectoryAction(objectModel, cb, directory);
		executorService.submit(action);
	}

	/**
	 * Disposes the object and cleans up all associated assets.
	 */
	@Override
	public void dispose() {
		closeStreams(openFileStreamReaders);
		closeStreams(openFileStreamWriters);
	}

	/**
	 * Returns if a file or directory exists.
	 * 
	 * @param path Path to the file or directory
	 * @return Returns true if the file or directory exists.
	 */
	@MethodAccessibleUnlicensed
	public Boolean exists(final String path) {
		File f = new File(path);
		return f.exists();
	}

	/**
	 * Closes an opened file asynchronously.
	 * 
	 * @param streamID The ID of the file stream.
	 * @param cb Callback reference
	 */
	public void fileClose(final int streamID, final int cb) {
		executorService.submit(() -> {
			try {
				Closeable r = openFileStreamReaders.containsKey(streamID) ? openFileStreamReaders.get(streamID) : openFileStreamWriters.get(streamID);
				if (r == null) {
					objectModel.sendCallback(cb, null, "file is not opened");
					return;
				}
				r.close();
				openFileStreamReaders.remove(streamID);
				openFileStreamWriters.remove(streamID);
				objectModel.sendCallback(cb, null, new Object[] { null });
			} catch (IOException e) {
				objectModel.sendCallback(cb, null, new Object[] { errorText(e) });
			}
		});
	}

	/**
	 * Reads the next line asynchronously from another opened file.
	 * 
	 * @param streamID The ID of the file stream.
	 * @param cb Callback reference
	 */
	public void fileReadLine(final int streamID, final int cb) {
		executorService.submit(() -> {
			try {
				BufferedReader r = openFileStreamReaders.get(streamID);
				if (r == null) {
					objectModel.sendCallback(cb, null, "file is not opened (or was opened in write mode)");
				} else {
					objectModel.sendCallback(cb, null, new Object[] { "", r.readLine() });
				}
			} catch (IOException e) {
				objectModel.sendCallback(cb, null, errorText(e), null);
			}
		});
	}

	/**
	 * Writes text asynchronously in another opened file.
	 * 
	 * @param streamID The ID of the file stream.
	 * @param text The text to write.
	 * @param cb Callback reference
	 */
	public void fileWrite(final int streamID, final String text, final int cb) {
		executorService.submit(() -> {
			try {
				BufferedWriter r = openFileStreamWriters.get(streamID);
				if (r == null) {
					objectModel.sendCallback(cb, null, "file is not opened (or was opened in read mode)");
				} else {
					r.write(text);
					r.flush();
					objectModel.sendCallback(cb, null, new Object[] { null });
				}
			} catch (IOException e) {
				objectModel.sendCallback(cb, null, errorText(e));
			}
		});
	}

	/** The message sent to the page for a failed stream call; one without a message is still an error. */
	private static String errorText(IOException e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	public void getFileIcon(String path, Integer size, int cb) {
		GetFileIconAction action = new GetFileIconAction(objectModel, cb, path, size);
		executorService.submit(action);
	}

	/**
	 * Returns a FileProperties object representing the file properties.
	 * 
	 * @param path Path to the file
	 * @return A FileProperties object.
	 */
	public FileProperties getProperties(String path) {
		File f = new File(path);

		FileProperties props = new FileProperties();
		props.isDirectory = f.isDirectory();
		props.isFile = f.isFile();
		props.name = f.getName();
		props.path = f.getPath();
		props.extension = f.getName().lastIndexOf(".") >= 0 ? f.getName().substring(f.getName().lastIndexOf(".") + 1) : "";
		props.isHidden = f.isHidden();
		props.lastModified = f.lastModified();
		props.size = f.length();
		return props;
	}

	/**
	 * Lists all files and directories in the specified path asynchronously.
	 * 
	 * @param path Path to the directory
	 * @param cb Callback reference 
	 */
	@MethodAccessibleUnlicensed
	public void list(String path, int cb) {
		ListAction action = new ListAction(objectModel, cb, path);
		executorService.submit(action);
	}

	/**
	 * Opens a file asynchronously (either in read-mode or write-mode).
	 * 
	 * @param path Path to the file
	 * @param writeMode If 'true', the file will be opened in write-mode otherwise in read-mode.
	 * @param cb Callback reference 
	 */
	public void openFile(String path, boolean writeMode, final int cb) {

		executorService.submit(() -> {
			if (writeMode) {
				try {
					OutputStream outputStream = new FileOutputStream(path);
					BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), STREAM_BUFFER_SIZE);
					Integer streamID = getNextFileStreamID();
					openFileStreamWriters.put(streamID, bufferedWriter);
					objectModel.sendCallback(cb, null, new Object[] { null, streamID });
					return;

				} catch (FileNotFoundException e) {
					objectModel.sendCallback(cb, null, new Object[] { e.getMessage(), null });
					return;
				}
			} else {
				try {
					FileInputStream fileInputStream = new FileInputStream(path);
					InputStream inputStream = Channels.newInputStream(fileInputStream.getChannel());
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
					Integer streamID = getNextFileStreamID();
					openFileStreamReaders.put(streamID, bufferedReader);
					objectModel.sendCallback(cb, null, new Object[] { null, streamID });
					return;

				} catch (FileNotFoundException e) {
					objectModel.sendCallback(cb, null, new Object[] { e.getMessage(), null });
					return;
				}
			}
		});

	}

	/**
	 * Reads bytes from a file asynchronously and passes them as a Base64 encoded string to the callback.
	 * 
	 * @param path Path to the file
	 * @param offset Offset to read from the file
	 * @param count the Amount of bytes to read
	 * @param cb Callback reference
	 */
	@MethodAccessibleUnlicensed
	public void readFile(String path, int offset, int count, int cb) {
		ReadFileTask readFileTask = new ReadFileTask(offset, count, (e, r) -> {
			objectModel.sendCallback(cb, null, new Object[] { e == null ? "" : e.getMessage(), r[0] });
		});

		readFileTask.execute(path);
	}

	/**
	 * Asynchronously reads the entire content of the file and returns it as a Base64 encoded string.
	 *
	 * @param path Path to the file
	 * @param callback Callback reference
	 */
	@MethodAccessibleUnlicensed
	public void readFileToEnd(String path, int callback) {
		ReadFileTask task = new ReadFileTask((ex, r) -> {
			objectModel.sendCallback(callback, null, new Object[] { ex == null ? "" : ex.getMessage(), r[0] });
		});

		task.execute(path);
	}

	/**
	 * Reads the content of the given file asynchronously.
	 * 
	 * @param path Path and file name
	 * @param cb Callback reference
	 */
	@MethodAccessibleUnlicensed
	public void readTextFile(String path, int cb) {
		ReadTextFileTask readTextFileTask = new ReadTextFileTask((e, r) -> {
			objectModel.sendCallback(cb, null, new Object[] { e == null ? "" : e.getMessage(), r[0] });
		});
		readTextFileTask.execute(path);
	}

	/**
	 * Deletes an existing file/directory asynchronously.
	 * 
	 * @param target Path to the file or directory.
	 * @param cb Callback reference. 
	 */
	@MethodAccessibleUnlicensed
	public void remove(String target, int cb) {
		RemoveAction action = new RemoveAction(objectModel, cb, target);
		executorService.submit(action);
	}

	/**
	 * Renames/Moves an existing file/directory asynchronously.
	 * 
	 * @param source The source path and file name.
	 * @param destination The destination path and file name.
	 * @param cb Callback reference. 
	 */
	public void rename(String source, String destination, int cb) {
		RenameAction action = new RenameAction(objectModel, cb, source, destination);
		executorService.submit(action);
	}

	/**
	 * Writes the text into the file asynchronously.
	 * 
	 * @param path Path to the file
	 * @param text The content as string
	 * @param append Appends the text to the existing content (when 'true')
	 * @param cb Callback reference
	 */
	@MethodAccessibleUnlicensed
	public void writeTextFile(String path, String text, Boolean append, int cb) {
		WriteTextFileTask writeTextFileTask = new WriteTextFileTask((e, r) -> {
			objectModel.sendCallback(cb, null, new Object[] { e == null ? "" : e.getMessage() });
		});
		writeTextFileTask.execute(path, text, append.toString());
	}

	private abstract class AsyncFileAction extends ErrorCapturingTask {

		protected final String[] paths;

		public AsyncFileAction(ObjectModel objectModel, int cb, String... paths) {
			super(objectModel, cb);
			this.paths = paths;
		}

		public abstract Object performFileAction() throws IOException;

		@Override
		public Object[] perform() throws Exception {
			Object action = performFileAction();
			if (action == null) {
				return null;
			} else {
				return new Object[] { action };
			}

		}
	}

	private class CopyAction extends AsyncFileAction {

		public CopyAction(ObjectModel objectModel, int cb, String... paths) {
			super(objectModel, cb, paths);
		}

		private void copyDirectory(File source, File destination) throws IOException {
			if (source.isDirectory()) {
				if (!destination.exists()) {
					destination.mkdir();
				}
				for (String f : source.list()) {
					copyDirectory(new File(source, f), new File(destination, f));
				}
			} else {
				try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
					copyStream(in, out);
				}
			}
		}

		private void copyStream(InputStream in, OutputStream out) throws IOException {
			byte[] buf = new byte[1024];
			int len;
			try {
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				try {
					in.close();
				} finally {
					out.close();
				}
			}
		}

		@Override
		public Object performFileAction() throws IOException {
			String source = paths[0];
			String destination = paths[1];

			if (source.toLowerCase().startsWith("content://")) {
				// content:// URIs are not file paths, so they are read through the content resolver
				File destionationFile = new File(destination);
				try (InputStream copyFrom = contextProvider.getContext().getContentResolver().openInputStream(Uri.parse(source));
						OutputStream copysTo = new FileOutputStream(destionationFile)) {
					copyStream(copyFrom, copysTo);
				}
			} else {
				String sourceFilePath;
				if (URLUtil.isFileUrl(source)) {
					Uri fileUri = Uri.parse(source);
					sourceFilePath = fileUri.getPath();
				} else {
					sourceFilePath = source;
				}

				File sourceFile = new File(sourceFilePath);
				File destionationFile = new File(destination);
				this.copyDirectory(sourceFile, destionationFile);
			}
			return "";
		}
	}

	private class CreateDirectoryAction extends AsyncFileAction {

		public CreateDirectoryAction(ObjectModel objectModel, int cb, String... paths) {
			super(objectModel, cb, paths);
		}

		@Override
		public Object performFileAction() throws IOException {
			File destination = new File(paths[0] + "/");
			if (!destination.mkdirs()) {
				throw new IOException();
			}
			return "";
		}
	}

	private class ListAction extends AsyncFileAction {

		public ListAction(ObjectModel objectModel, int cb, String... paths) {
			super(objectModel, cb, paths);
		}

		@Override
		public Object performFileAction() {
			File f = new File(paths[0]);
			String[] files = f.list();
			if (files == null) {
				return new JSONArray();
			}
			JSONArray a = new JSONArray(Arrays.asList(files));
			return a;
		}
	}

	private class RemoveAction extends AsyncFileAction {

		public RemoveAction(ObjectModel objectModel, int cb, String... paths) {
			super(objectModel, cb, paths);
		}

		private Boolean deleteFolder(File file) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isDirectory()) {
						if (!deleteFolder(f)) {
							return false;
						}
					} else {
						if (!f.delete()) {
							return false;
						}
					}
				}
			}
			return file.delete();
		}

		@Override
		public Object performFileAction() throws IOException {
			File f = new File(paths[0]);
			if (f.isDirectory()) {
				if (!deleteFolder(f)) {
					throw new IOException();
				}
			} else {
				if (!f.delete()) {
					throw new IOException();
				}
			}
			return "";
		}
	}

	private class RenameAction extends AsyncFileAction {

		public RenameAction(ObjectModel objectModel, int cb, String... paths) {
			super(objectModel, cb, paths);
		}

		@Override
		public Object performFileAction() throws IOException {
			File f = new File(paths[0]);
			File t = new File(paths[1]);

			if (!f.renameTo(t)) {
				throw new IOException();
			}

			return "";
		}
	}

	private abstract class AsyncIOTask<PARAM, PROGRESS, RETURN> extends AsyncTask<PARAM, PROGRESS, RETURN> {

		protected final ErrorReporter completedHandler;
		protected Exception exception;

		public AsyncIOTask(ErrorReporter completedHandler) {
			this.completedHandler = completedHandler;
		}
	}

	private class ReadTextFileTask extends AsyncIOTask<String, Void, String> {
		public ReadTextFileTask(ErrorReporter completedHandler) {
			super(completedHandler);
		}

		@Override
		protected String doInBackground(String... paths) {
			String path = paths[0];
			String newLine = System.getProperty("line.separator");
			StringBuilder stringBuilder = new StringBuilder();
			BufferedReader bufferedReader = null;
			try {
				bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(path), ENCODING_UTF_8), STREAM_BUFFER_SIZE);
				char[] tmp = new char[4096];
				int l;
				while ((l = bufferedReader.read(tmp)) > 0) {
					stringBuilder.append(new String(tmp, 0, l));
				}
			} catch (IOException e) {
				exception = e;
				return "";
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
			return stringBuilder.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			completedHandler.report(exception, result);
		}
	}

	private class WriteTextFileTask extends AsyncIOTask<String, Void, Void> {
		public WriteTextFileTask(ErrorReporter completedHandler) {
			super(completedHandler);
		}

		@Override
		protected Void doInBackground(String... values) {
			String path = values[0];
			String text = values[1];
			Boolean append = Boolean.valueOf(values[2]);
			Writer writer = null;
			try {
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, append), "UTF8"));
				writer.write(text);
			} catch (IOException e) {
				exception = e;
			} finally {
				try {
					if (writer != null) {
						writer.close();
					}
				} catch (IOException e) {
					// best effort close
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void r) {
			completedHandler.report(exception, new Object[] { null });
		}
	}

	private class GetFileIconAction extends AsyncFileAction {

		private final Integer size;

		public GetFileIconAction(ObjectModel objectModel, int cb, String path, Integer size) {
			super(objectModel, cb, path);
			this.size = size;
		}

		private Bitmap drawableToBitmap(Drawable drawable, Integer newSize) {
			Bitmap bitmap = null;
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				bitmap = bitmapDrawable.getBitmap();
			}
			if (bitmap != null && (newSize == null || bitmap.getWidth() == newSize && bitmap.getHeight() == newSize)) {
				return bitmap;
			}
			// Create an empty bitmap
			bitmap = Bitmap.createBitmap(newSize != null ? newSize : drawable.getIntrinsicWidth(), newSize != null ? newSize : drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		}

		@Override
		public Object performFileAction() {
			PackageManager pm = contextProvider.getContext().getPackageManager();
			Uri file = Uri.fromFile(new File(paths[0]));
			String extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
			String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(file, mimetype);
			List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo resInfo : resInfos) {
				Drawable icon = resInfo.loadIcon(pm);
				if (icon != null) {
					Bitmap bitmap = drawableToBitmap(icon, size);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					String base64 = Base64.getEncoder().encodeToString(baos.toByteArray());
					return String.format("data:image/png;base64,%s", base64);
				}

			}
			return null;
		}
	}

	private class ReadFileTask extends AsyncIOTask<String, Void, String> {

		int offset;
		int count;
		boolean readAll;

		public ReadFileTask(int offset, int count, ErrorReporter completedHandler) {
			super(completedHandler);
			this.offset = offset;
			this.count = count;
			this.readAll = false;
		}

		public ReadFileTask(ErrorReporter completedHandler) {
			super(completedHandler);
			this.offset = 0;
			this.count = 0;
			this.readAll = true;
		}

		@Override
		protected String doInBackground(String... paths) {
			String path = paths[0];
			try (FileInputStream fs = new FileInputStream(path)) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				if (readAll) {
					byte[] buf = new byte[16384];
					int n;
					while ((n = fs.read(buf, 0, buf.length)) != -1) {
						byteArrayOutputStream.write(buf, 0, n);
					}
				} else {
					byte[] fileBytes = new byte[count];
					// move to the requested position in the file, then read up to count bytes
					fs.skip(offset);
					int read = fs.read(fileBytes, 0, count);
					if (read > 0) {
						byteArrayOutputStream.write(fileBytes, 0, read);
					}
				}
				return Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
			} catch (IOException e) {
				exception = e;
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			completedHandler.report(exception, result);
		}
	}
}
