package app.sync;

import I1.q_2;

import updater.data.StatusUpdateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import o2.I_2;
import o2.b_2;

public final class StatusUpdateFileStore implements StatusUpdateStore {
  private final File directory;

  public StatusUpdateFileStore(File directory) {
    q_2.e(directory, "directory");
    this.directory = directory;
    this.directory.mkdirs();
  }

  @Override
  public void save(StatusUpdateInfo statusUpdate) {
    try {
      q_2.e(statusUpdate, "statusUpdate");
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
        file.createNewFile();
      }

      if(file != null) {
        OutputStream stream = new FileOutputStream(file);

        try {
          b_2 json = b_2.d;
          json.d();
          I_2.b(json, StatusUpdateInfo.Companion.serializer(), statusUpdate, stream);
        } catch (Throwable e) {
          try {
            throw e;
          } finally {
            F1.c_2.a(stream, e);
          }
        }
        F1.c_2.a(stream, null);
      }
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  @Override
  public void deleteByIds(List<String> ids) {
    q_2.e(ids, "ids");
    List<File> files = new ArrayList<>(w1.q_2.t(ids, 10));
    for (String id : ids) {
      files.add(new File(this.directory, id));
    }

    for (File file : files) {
      file.delete();
    }
  }

  @Override
  public List<StatusUpdateInfo> getAll() throws IOException {
    File[] fileList = this.directory.listFiles();
    if(fileList != null) {
      List<StatusUpdateInfo> result = new ArrayList<>(fileList.length);

      for (File file : fileList) {
        InputStream stream = new FileInputStream(file);

        StatusUpdateInfo statusUpdate;
        try {
          b_2 json = b_2.d;
          json.d();
          statusUpdate = (StatusUpdateInfo)I_2.a(json, StatusUpdateInfo.Companion.serializer(), stream);
        } catch (Throwable e) {
          try {
            throw e;
          } finally {
            F1.c_2.a(stream, e);
          }
        }
        F1.c_2.a(stream, null);

        result.add(statusUpdate);
      }

      return result;
    }

    return w1.q_2.j();
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
