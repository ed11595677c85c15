/*
 * Storage contract for pending status updates by id: save one, delete by ids, read all.
 */
package app.sync;

import updater.data.StatusUpdateInfo;

import java.io.IOException;
import java.util.List;

public interface StatusUpdateStore {
  public void save(StatusUpdateInfo statusUpdate);

  public void deleteByIds(List<String> ids);

  public List<StatusUpdateInfo> getAll() throws IOException;
}
