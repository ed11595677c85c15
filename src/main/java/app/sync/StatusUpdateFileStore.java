/*
 * Keeps status updates as JSON files in a directory created at construction, each file named by
 * the update's uuid. save writes one update and requires a uuid, deleteByIds removes files by
 * uuid, and getAll decodes every file in the directory. save passes checked I/O errors on through
 * sneakyThrow.
 */
package app.sync;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import updater.data.StatusUpdateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JvmStreamsKt;

public final class StatusUpdateFileStore implements StatusUpdateStore {
  private final File directory;

  public StatusUpdateFileStore(File directory) {
    Intrinsics.checkNotNullParameter(directory, "directory");
    this.directory = directory;
    this.directory.mkdirs();
  }

  @Override
  public void save(StatusUpdateInfo statusUpdate) {
    try {
      Intrinsics.checkNotNullParameter(statusUpdate, "statusUpdate");
      // The uuid is the file name, so an update without one is rejected; saving two updates with
      // the same uuid leaves only the later one.
      if(statusUpdate.getUuid() == null) {
        throw new IllegalArgumentException("StatusUpdateInfo.uuid must not be null");
      }

      String uuid = statusUpdate.getUuid();
      File file;
      if(uuid != null) {
        file = new File(this.directory, uuid);
      } else {
        file = null;
      }

      if(file != null) {
        // Has no effect when the file already exists; the stream opened below truncates it either
        // way.
        file.createNewFile();
      }

      if(file != null) {
        OutputStream stream = new FileOutputStream(file);

        try {
          Json json = Json.Default;
          JvmStreamsKt.encodeToStream(json, StatusUpdateInfo.Companion.serializer(), statusUpdate, stream);
        } catch (Throwable e) {
          try {
            throw e;
          } finally {
            // Closes the stream and attaches any close failure as suppressed to e before
            // rethrowing.
            CloseableKt.closeFinally(stream, e);
          }
        }
        CloseableKt.closeFinally(stream, null);
      }
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  @Override
  public void deleteByIds(List<String> ids) {
    Intrinsics.checkNotNullParameter(ids, "ids");
    List<File> files = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ids, 10));
    for (String id : ids) {
      files.add(new File(this.directory, id));
    }

    for (File file : files) {
      // The result of delete is ignored, so ids with no file are skipped without error.
      file.delete();
    }
  }

  @Override
  public List<StatusUpdateInfo> getAll() throws IOException {
    File[] fileList = this.directory.listFiles();
    if(fileList != null) {
      List<StatusUpdateInfo> result = new ArrayList<>(fileList.length);

      for (File file : fileList) {
        // A single unreadable or undecodable file aborts getAll with its exception.
        InputStream stream = new FileInputStream(file);

        StatusUpdateInfo statusUpdate;
        try {
          Json json = Json.Default;
          statusUpdate = JvmStreamsKt.decodeFromStream(json, StatusUpdateInfo.Companion.serializer(), stream);
        } catch (Throwable e) {
          try {
            throw e;
          } finally {
            CloseableKt.closeFinally(stream, e);
          }
        }
        CloseableKt.closeFinally(stream, null);

        result.add(statusUpdate);
      }

      return result;
    }

    // Reached when listFiles returns null, for example when the directory is missing.
    return CollectionsKt.emptyList();
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
