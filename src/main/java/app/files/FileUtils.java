/*
 * Static helpers for deleting, copying and moving files and directories on the device, plus
 * storage space queries. The delete methods check their argument and then funnel into
 * deleteRecursive, which clears read-only flags on request and honours an optional
 * CancellationToken. The copy methods share one sequence of checks: the source must exist, the
 * destination is replaced only when overwrite is set, and the destination's parent must already
 * exist. They then move the bytes either in one channel transfer or in a buffered loop that checks
 * for cancellation on every chunk. The Task-returning methods run that buffered copy, or a rename,
 * on a bolts background thread, while their up-front checks and deletions run on the calling
 * thread.
 */
package app.files;

import validation.ArgumentChecks;
import strings.StringUtils;

import android.content.Context;
import android.os.StatFs;

import bolts.CancellationToken;
import bolts.Task;

import com.lanraria.core.AppResources;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.fenbevio.ArgumentNullException;
import com.lanraria.fenbevio.ArgumentNullOrBlankException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileUtils {
	public static void deleteDirectory(final File directory, final boolean deleteSubdirectory, final boolean isClearReadOnly) throws IOException {
		// Passes no token, so this deletion cannot be cancelled.
		deleteDirectoryWithProgress(directory, deleteSubdirectory, isClearReadOnly, null);
	}
	
	public static void deleteDirectoryWithProgress(final File directory, final boolean deleteSubdirectory, final boolean isClearReadOnly, final CancellationToken token) throws IOException {
		if (directory == null) {
			throw new ArgumentNullException("directory");
		}
		// A missing directory passes this check and is then reported by deleteRecursive as a
		// FileNotFoundException. With deleteSubdirectory false, only the files directly inside are
		// deleted, and the directory itself stays if it holds any subdirectory.
		if (directory.exists() && !directory.isDirectory()) {
			throw new IOException(String.format("The element '%s' is not a directory", directory));
		}
		deleteRecursive(directory, deleteSubdirectory, isClearReadOnly, token);
	}

	@SuppressWarnings("WeakerAccess")
	public static void deleteFile(final File file, final boolean isClearReadOnly) throws IOException {
		if (file == null) {
			throw new ArgumentNullException("file");
		}
		// Only an existing non-file is rejected here. A missing file still reaches deleteRecursive
		// and fails with FileNotFoundException. The true recursion flag has no effect on a plain
		// file.
		if (file.exists() && !file.isFile()) {
			throw new IOException(String.format("The element '%s' is not a file", file));
		}
		deleteRecursive(file, true, isClearReadOnly, null);
	}

	public static long getExternalStorageFreeSpace(final Environment environment) {
		// StatFs figure for the bytes available to the app on the volume that holds the external
		// storage directory.
		return getAvailableBytes(environment.getExternalStorageDirectory().getPath());
	}

	public static long getExternalStorageTotalSpace(final Environment environment) {
		// Whole capacity of that volume, counting blocks that are not available to the app.
		return getTotalBytes(environment.getExternalStorageDirectory().getAbsolutePath());
	}

	public static  boolean tryDeleteFile(final File file, final boolean isClearReadOnly){
		try {
			// Any IOException from deleteFile becomes false, including the FileNotFoundException
			// for a file that does not exist. Exceptions that are not IOExceptions still
			// propagate.
			deleteFile(file, isClearReadOnly);
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	@SuppressWarnings("WeakerAccess")
	public static boolean isSameRoot(final String path1, final String path2) {
		ArgumentChecks.requireNonEmpty(path1, "path1");
		ArgumentChecks.requireNonEmpty(path2, "path2");
		// The root is path1 up to and including its first separator. With '/', "data/x" gives
		// "data/", so "data/y" matches, while "/sdcard/a" gives "/", so every absolute path
		// matches. If path1 has no separator, the whole of path1 is the prefix.
		String rootDirName1 = path1;
		final int index = path1.indexOf(File.separator);
		if (index != -1) {
			rootDirName1 = path1.substring(0, index + 1);
		}
		return StringUtils.startsWith(path2, rootDirName1);
	}

	public static Task copyFileTask(final String sourceFilePath, final String destFilePath, final boolean overwrite, final boolean isClearReadOnly, final CancellationToken token) throws IOException {
		ArgumentChecks.requireNonEmpty(sourceFilePath, "sourceFilePath");
		ArgumentChecks.requireNonEmpty(destFilePath, "destFilePath");
		// Overwrite is settled here by deleting the target, so copyFileAsync is called with
		// overwrite false. A target left in place because overwrite is false makes the background
		// copy fault.
		if (app.io.FileUtils.fileExists(destFilePath) && overwrite) {
			deleteFileByPath(destFilePath, isClearReadOnly);
		}
		return copyFileAsync(new File(sourceFilePath), new File(destFilePath), false, false, token);
	}

	public static Task moveFileTask(final String sourceFilePath, final String destFilePath, final boolean copyFirst, final boolean overwrite, final boolean isClearReadOnly, final CancellationToken token) throws IOException {
		// Across roots the move is a copy followed by a delete. Within one root, or with copyFirst
		// false, it is a rename on a background thread.
		if (copyFirst && !isSameRoot(sourceFilePath, destFilePath)) {
			// создать продолжение, удаляющее исходный файл или, в случае ошибки, целевой файл
			//скопировать файл, вернуть продолжение
			return copyFileTask(sourceFilePath, destFilePath, overwrite, isClearReadOnly, token).continueWithTask(task -> {
				//если задача не завершилась ошибкой и не отменена - удалить исходник
				if (!task.isCancelled() && !task.isFaulted()) {
					// Reached only after a clean copy. A faulted copy has already removed its
					// partial target inside copyFileWithProgress, and a cancelled copy also loses
					// its target below; deleteFileByPath ignores a target that is already gone.
					deleteFileByPath(sourceFilePath, isClearReadOnly);
				}
				//если ошибка - удалить целевой файл
				if (task.isCancelled()) {
					deleteFileByPath(destFilePath, false);
				}
				// Returns the copy task itself, so the chained task ends with the copy's result,
				// fault or cancellation.
				return task;
			});
		}
		// иначе переместить переименованием, например из d:\temp\f1 в d:\temp\f2
		if (app.io.FileUtils.fileExists(sourceFilePath) && app.io.FileUtils.fileExists(destFilePath) && overwrite) {
			deleteFileByPath(destFilePath, isClearReadOnly);
		}
		return Task.callInBackground(() -> {
			app.io.FileUtils.renameFile(sourceFilePath, destFilePath);
			return null;
		});
	}

	@SuppressWarnings("WeakerAccess")
	public static void deleteFileIfExists(final File ak_File, final boolean isClearReadOnly) throws IOException {
		ArgumentChecks.requireNotNull(ak_File, "ak_File");
		//если файла нет - корректно выходить
		if (!ak_File.exists()) {
			return;
		}
		//выполнить базовый метод удаления файла
		deleteFile(ak_File, isClearReadOnly);
	}

	@SuppressWarnings("unused")
	public static void deleteFileByPath(final String as_FileName, final boolean isClearReadOnly) throws IOException {
		// Blank names are rejected before a File is built, and a missing file is then ignored
		// rather than reported.
		ArgumentChecks.requireNonEmpty(as_FileName, "as_FileName");
		//вызвать базовый метод удаления файла
		deleteFileIfExists(new File(as_FileName), isClearReadOnly);
	}

	@SuppressWarnings("all")
	public static void deleteDirectoryContents(final File directory, final boolean needRecursive, final boolean isClearReadOnly) throws IOException {
		if (directory == null) {
			throw new ArgumentNullException("directory");
		}
		if (!directory.exists()) {
			throw new FileNotFoundException(String.format("Could not find file or directory '%s'", directory));
		}
		if (!directory.canWrite() && isClearReadOnly && (!directory.setWritable(true))) {
			throw new IOException(String.format("Could not remove 'read only' from the file '%s'", directory));
		}
		if (!directory.isDirectory()) {
			throw new IOException(String.format("It's not a directory '%s'", directory));
		}
		final String[] filesInDirectory = directory.list();
		// list() returns null when the path cannot be read as a directory, which leaves nothing to
		// do.
		if (filesInDirectory != null) {
			for (final String filePath : filesInDirectory) {
				final File file = new File(directory, filePath);
				if (needRecursive || file.isFile()) {
					deleteRecursive(file, needRecursive, isClearReadOnly, null);
				}
			}
		}
	}

	public static void copyDirectory(final File source, final File destination, final boolean recursive, final boolean overwrite, final boolean isClearReadOnly) throws IOException {
		copyDirectoryWithProgress(source, destination, recursive, overwrite, isClearReadOnly, null);
	}

    /**
     * Copies the entries of source into destination. An existing destination directory is merged
     * into rather than cleared, so files that are absent from source survive there. An existing
     * destination file is deleted and replaced by a directory. Subdirectories are skipped when
     * recursive is false.
     */
    public static void copyDirectoryWithProgress(final File source, final File destination, final boolean recursive, final boolean overwrite, final boolean isClearReadOnly, CancellationToken token) throws IOException {
		if (source == null) {
			throw new ArgumentNullException("sourceLocation");
		}
		if (destination == null) {
			throw new ArgumentNullException("targetLocation");
		}
		if (!source.exists()) {
			throw new FileNotFoundException(String.format("Could not find directory '%s'", source));
		}
		if (!source.isDirectory()) {
			throw new IOException(String.format("The element '%s' is not a directory", source));
        }
        // Cancellation is checked once per directory here and again per chunk inside each file
        // copy. A cancelled copy leaves the files already copied in place.
        if (token != null) token.throwIfCancellationRequested();
        boolean destinationExists = destination.exists();
        if (destinationExists) {
            if (!overwrite) {
                throw new IOException(String.format("The directory or file '%s' already exists", destination));
            }
            if (!destination.canWrite() && isClearReadOnly && !destination.setWritable(true)) {
                throw new IOException(String.format("Could not remove 'read only' from '%s'", destination));
            }
            if (destination.isFile()) {
                deleteFile(destination, isClearReadOnly);
            }
        }
        if (!destination.exists()) {
            final File destinationParent = destination.getParentFile();
            // Only one level is created, because mkdir fails unless the parent exists, so a
            // missing parent is reported first.
            if (destinationParent != null && !destinationParent.exists()) {
                throw new IOException(String.format("Could not find a part of the path '%s'", destinationParent));
            }
            final boolean isCreated = destination.mkdir();
            if (!isCreated) {
                throw new IOException(String.format("Could not create the directory '%s'." + (destinationParent == null || destinationParent.canWrite() ? "" : "Parent directory is readonly"), destination));
            }
        }
        final String[] filesInDirectory = source.list();
        for (final String fileOrDirectory : filesInDirectory) {
            final File sourceFile = new File(source, fileOrDirectory);
            final File destinationFile = new File(destination, fileOrDirectory);
            if (sourceFile.isDirectory()) {
                if (recursive) {
                    // Each subdirectory recurses with the same flags, so overwrite and read-only
                    // handling apply at every depth.
                    copyDirectoryWithProgress(sourceFile, new File(destination, fileOrDirectory), recursive, overwrite, isClearReadOnly, token);
                }
            } else {
                copyFileWithProgress(sourceFile, destinationFile, overwrite, isClearReadOnly, token);
            }
        }
    }

	public static void copyFile(final File source, final File destination) throws IOException {
		// Overwrite is off, so an existing destination makes this call throw.
		copyFileChannel(source, destination, false, false);
	}

	public static void copyFileChannel(final File source, final File destination, final boolean overwrite, final boolean isClearReadOnly) throws IOException {
		if (source == null) {
			throw new ArgumentNullException("sourceFile");
		}
		if (destination == null) {
			throw new ArgumentNullException("targetFile");
		}
		if (!source.exists()) {
			throw new FileNotFoundException(String.format("Could not find file '%s'", source));
		}
		// An existing target of either kind is removed first and then recreated empty below, so
		// the copy writes into a fresh file.
		if (destination.exists()) {
			if (!overwrite) {
				throw new IOException(String.format("The file '%s' already exists", destination));
			}
			if (!destination.canWrite() && isClearReadOnly && (!destination.setWritable(true))) {
				throw new IOException(String.format("Cannot remove 'read only' from '%s'", destination));
			}
			if (destination.isFile()) {
				deleteFile(destination, isClearReadOnly);
			}
			if (destination.isDirectory()) {
				deleteDirectory(destination, true, isClearReadOnly);
			}
		}
		if (!destination.exists()) {
			final File destinationParent = destination.getParentFile();
			// The parent is never created, so copying into a missing folder fails here.
			if (destinationParent != null && !destinationParent.exists()) {
				throw new IOException(String.format("Could not find a part of the path '%s'", destinationParent));
			}
			destination.createNewFile();
		}
		try (final FileInputStream inputStream = new FileInputStream(source);
			 final FileOutputStream outputStream = new FileOutputStream(destination);
			 final FileChannel ic = inputStream.getChannel();
			 final FileChannel oc = outputStream.getChannel()) {
			if (ic == null) {
				throw new IOException("Failed to get source channel");
			}
			// A single transferFrom must move the whole length, and any shortfall is reported as
			// an IOException. Unlike copyFileWithProgress, nothing here checks a token or removes
			// the target when the copy fails.
			if (oc.transferFrom(ic, 0, ic.size()) != ic.size()) {
				throw new IOException("Failed to copy the file '" + source.getName() + "'");
			}
		}
	}

	/**
	 * Buffered copy used by the directory copy and by copyFileAsync. The checks before the loop
	 * match copyFileChannel, with a cancellation check added before the target is touched.
	 */
	public static void copyFileWithProgress(final File source, final File destination, final boolean overwrite, final boolean isClearReadOnly, CancellationToken token) throws IOException {
		if (source == null) {
			throw new ArgumentNullException("sourceFile");
		}
		if (destination == null) {
			throw new ArgumentNullException("targetFile");
		}
		if (!source.exists()) {
			throw new FileNotFoundException(String.format("Could not find file '%s'", source));
		}
		if (token != null) token.throwIfCancellationRequested();
		boolean destinationExists = destination.exists();
		if (destinationExists) {
			if (!overwrite) {
				throw new IOException(String.format("The file '%s' already exists", destination));
			}
			if (!destination.canWrite() && isClearReadOnly && !destination.setWritable(true)) {
				throw new IOException(String.format("Cannot remove 'read only' from '%s'", destination));
			}
			if (destination.isFile()) {
				deleteFile(destination, isClearReadOnly);
			}
			if (destination.isDirectory()) {
				deleteDirectory(destination, true, isClearReadOnly);
			}
		}
		if (!destination.exists()) {
			final File destinationParent = destination.getParentFile();
			if (destinationParent != null && !destinationParent.exists()) {
				throw new IOException(String.format("Could not find a part of the path '%s'", destinationParent));
			}
			destination.createNewFile();
		}
		// a failed or cancelled copy removes the partially written target
		boolean exceptionThrown = false;
		try (FileInputStream inputStream = new FileInputStream(source);
			 FileOutputStream outputStream = new FileOutputStream(destination);
			 FileChannel ic = inputStream.getChannel();
			 FileChannel oc = outputStream.getChannel()) {
			if (ic == null) {
				throw new IOException("Failed to get source channel");
			}
			// 64 * 512 = 32768 bytes per chunk, so a 100000-byte file needs at least four reads (3
			// × 32768 + 1696).
			final ByteBuffer buffer = ByteBuffer.allocate(64 * 512);
			int bytesRead;
			while ((bytesRead = ic.read(buffer)) != -1) {
				// Checked after each read and before the write, so a cancellation throws inside
				// the try block and the catch below marks the target for deletion.
				if (token != null) token.throwIfCancellationRequested();
				// flip switches the buffer from filling to draining so that write sends exactly
				// the bytes just read; clear at the end of the loop makes room for the next read.
				buffer.flip();
				// Any write shorter than the matching read counts as a failed copy.
				if (oc.write(buffer) != bytesRead) {
					throw new IOException("Failed to copy the file '" + source.getName() + "'");
				}
				buffer.clear();
			}
			// Final guard: the target's channel size must equal the source's.
			if (ic.size() != oc.size()) {
				throw new IOException("Failed to copy the file '" + source.getName() + "'. Size doesn't match.");
			}
		} catch (final Exception ex) {
			// Catches runtime exceptions too, such as the one from a cancelled token, and rethrows
			// them unchanged.
			exceptionThrown = true;
			throw ex;
		} finally {
			// Runs after try-with-resources has closed both streams, so the partial target is no
			// longer open when it is deleted.
			if (exceptionThrown) {
				deleteFile(destination, false);
			}
		}
	}

	/**
	 * The checks above throw from this call itself; errors from the copy come from the lambda
	 * given to Task.callInBackground.
	 */
	@SuppressWarnings("unused")
	public static Task copyFileAsync(final File file, final File destination, final boolean overwrite, final boolean isClearReadOnly,
                                    CancellationToken token) throws IOException {
		if (file == null) {
			throw new ArgumentNullException("sourceFile");
		}
		if (destination == null) {
			throw new ArgumentNullException("targetFile");
		}
		if (!file.exists()) {
			throw new FileNotFoundException(String.format("Could not find file '%s'", file));
		}
		// A token that is already cancelled stops the call before any background work is
		// scheduled.
		if (token != null) token.throwIfCancellationRequested();
		return  Task.callInBackground(() -> {
			copyFileWithProgress(file, destination, overwrite, isClearReadOnly, token);
			return null;
		});
	}

	public static File getFile(final AppResources appResources, final String relativePath) {
		// Delegates to AppResources with MODE_PRIVATE and passes relativePath through unchanged.
		return appResources.getDir(relativePath, Context.MODE_PRIVATE);
	}

	public static File getContextFile(final Context context, final String filePath) {
		if (StringUtils.isNullOrBlank(filePath)) {
			throw new ArgumentNullOrBlankException("filePath");
		}
		// Splits the path into parent and name and resolves the parent through Context.getDir,
		// which returns an app-private directory and creates it if needed. For example,
		// "logs/today.txt" becomes today.txt inside the directory that getDir returns for "logs".
		final File file = new File(filePath);
		return new File(context.getDir(file.getParent(), Context.MODE_PRIVATE), file.getName());
	}

	public static long getAvailableBytes(final String path) {
		final StatFs stat = new StatFs(path);
		// Blocks available to the app times the block size, in long arithmetic: 1000 blocks of
		// 4096 bytes give 4096000.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	private static long getTotalBytes(final String path) {
		final StatFs stat = new StatFs(path);
		// Counts every block on the volume, not only the blocks available to the app.
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	@SuppressWarnings({"WeakerAccess"})
	public static File createTempFile(final Context context) throws IOException {
		// Uses the prefix "SK_" and a null suffix, which File.createTempFile turns into ".tmp".
		// The file goes in the directory that Context.getDir returns for an empty name.
		return File.createTempFile("SK_", null, context.getDir("", Context.MODE_PRIVATE));
	}

	public static boolean isPathSeparator(final char c) {
		// Accepts both slash styles and also File.pathSeparatorChar, the path-list separator,
		// which is ':' on Android.
		return c == '\\' || c == '/' || c == File.pathSeparatorChar;
	}

	//move directories
	public static void moveDirectory(final File source, final File destination, final boolean overwrite, final boolean isClearReadOnly, final CancellationToken token) throws IOException {
		if (source == null) {
			throw new ArgumentNullException("sourceLocation");
		}
		if (destination == null) {
			throw new ArgumentNullException("targetLocation");
		}
		if (!source.exists()) {
			throw new FileNotFoundException(String.format("Could not find directory '%s'", source));
		}
		if (!source.isDirectory()) {
			throw new IOException(String.format("The element '%s' is not a directory", source));
		}
		// A destination that is a file is rejected even with overwrite set, because only
		// directories can be merged into.
		if (destination.exists()) {
			if (!destination.isDirectory()) {
				throw new IOException(String.format("The element '%s' exists and is not a directory", destination));
			}
			if (!overwrite) {
				throw new IOException(String.format("The directory or file '%s' already exists", destination));
			}
			if (!destination.canWrite() && isClearReadOnly && !destination.setWritable(true)) {
				throw new IOException(String.format("Could not remove 'read only' from '%s'", destination));
			}
		}
		// Checked once per directory level before any renaming, so a cancellation leaves entries
		// already moved at their new place.
		if (token != null) token.throwIfCancellationRequested();
		if (!destination.exists()) {
			final File destinationParent = destination.getParentFile();
			if (destinationParent != null && !destinationParent.exists()) {
				throw new IOException(String.format("Could not find a part of the path '%s'", destinationParent));
			}
			// renameTo returns false rather than throwing, for example when source and destination
			// sit on different file systems, and that false becomes an IOException here.
			if (!source.renameTo(destination)) {
				throw new IOException(String.format("Could not rename the directory '%s'." + (destinationParent == null || destinationParent.canWrite() ? "" : "Target parent directory is readonly"), source));
			}
		} else {
			for (String fileOrDirectory : source.list()) {
				final File sourceFile = new File(source, fileOrDirectory);
				final File destinationFile = new File(destination, fileOrDirectory);
				if (sourceFile.isDirectory()) {
					moveDirectory(sourceFile, destinationFile, overwrite, isClearReadOnly, token);
				} else {
					moveFile(sourceFile, destinationFile, overwrite, isClearReadOnly, token);
				}
			}
		}
	}

	// move files
	public static void moveFile(final File sourceFile, final File destinationFile, final boolean overwrite, final boolean isClearReadOnly, final CancellationToken token) throws IOException {
		// Moves one file by rename. An existing destination must be a file: with overwrite set it
		// is deleted first, and without overwrite the move throws.
		if (sourceFile == null) {
			throw new ArgumentNullException("sourceFile");
		}
		if (destinationFile == null) {
			throw new ArgumentNullException("targetFile");
		}
		if (!sourceFile.exists()) {
			throw new FileNotFoundException(String.format("Could not find file '%s'", sourceFile));
		}
		if (destinationFile.exists() && !destinationFile.isFile()) {
			throw new IOException(String.format("The element '%s' exists and is not a directory", destinationFile));
		}
		if (token != null) token.throwIfCancellationRequested();
		if (destinationFile.exists()) {
			if (!overwrite) {
				throw new IOException(String.format("The file '%s' already exists", destinationFile));
			}
			if (!destinationFile.isFile()) {
				throw new IOException("A directory with the target name already exists.");
			}
			if (!destinationFile.canWrite() && isClearReadOnly && !destinationFile.setWritable(true)) {
				throw new IOException(String.format("Cannot remove 'read only' from '%s'", destinationFile));
			}
			// The old target is deleted before the rename, so a failing rename leaves the source
			// where it was and nothing at the destination.
			deleteFile(destinationFile, isClearReadOnly);
		}
		if(!sourceFile.renameTo(destinationFile)) {
			throw new IOException(String.format("Failed to move the file '%s'", sourceFile));
		}
	}

	public static long getDataAvailableBytes(final Environment environment) {
		// Same calculation as the external storage figures, applied to the volume that holds the
		// data directory.
		return getAvailableBytes(environment.getDataDirectory().getAbsolutePath());
	}

	public static long getDataTotalBytes(final Environment environment) {
		return getTotalBytes(environment.getDataDirectory().getAbsolutePath());
	}

	/**
	 * Shared worker for the delete methods. A file is deleted directly. In a directory, the files
	 * inside are always deleted, while subdirectories are recursed into only when
	 * deleteSubdirectory is true, and one kept subdirectory stops its parent from being deleted.
	 * For example, a dir holding a.txt and sub/, with the flag false, loses a.txt while dir and
	 * sub stay.
	 */
	private static void deleteRecursive(final File directory, final boolean deleteSubdirectory, final boolean isClearReadOnly,
                                        CancellationToken token) throws IOException {
		if (directory == null) {
			throw new ArgumentNullException("file");
		}
		if (!directory.exists()) {
			throw new FileNotFoundException(String.format("Could not find file or directory '%s'", directory));
		}
		// Read-only is cleared on each entry itself before it is deleted, at every level of the
		// recursion.
		if (!directory.canWrite() && isClearReadOnly && (!directory.setWritable(true))) {
			throw new IOException(String.format("Could not remove 'read only' from the file '%s'", directory));
		}
		if (directory.isFile()) {
			if (!directory.delete()) {
				throw new IOException(String.format("Could not delete the file '%s'", directory));
			}
		} else {
			final String[] filesInDirectory = directory.list();
			boolean deleteDirectory = true;
			if (filesInDirectory != null) {
				for (final String filePath : filesInDirectory) {
					final File file = new File(directory, filePath);
					if (deleteSubdirectory || file.isFile()) {
						deleteRecursive(file, deleteSubdirectory, isClearReadOnly, token);
					} else {
						// a kept subdirectory keeps its parent too
						deleteDirectory = false;
					}
					// Checked after each entry, so a cancelled delete stops part way and the
					// entries already removed stay gone.
					if (token != null) {
						token.throwIfCancellationRequested();
					}
				}
			}
			if (deleteDirectory) {
				// Reached only when no subdirectory was kept, and File.delete fails on a directory
				// that is not empty.
				if (!directory.delete()) {
					throw new IOException(String.format("Could not delete the file '%s'", directory));
				}
			}
		}

	}
}
