/*
 * Storage contract for staged product records keyed by product name: save one, load one, take and
 * remove all but the named ones, or read them all.
 */
package app.sync;

import updater.data.StagingProductInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public interface ProductStore {
  public abstract void save(StagingProductInfo productInfo) throws IOException;

  public void saveUnchecked(StagingProductInfo productInfo);

  public StagingProductInfo load(String productName) throws FileNotFoundException;

  public List<StagingProductInfo> takeAllExcept(List<String> productNames);

  public List<StagingProductInfo> getAll();
}
