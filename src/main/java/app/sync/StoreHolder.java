/*
 * Creates a base directory with two file stores inside it, one under "products" and one under
 * "statusUpdates". Both are exposed only through their interface types, and each store also
 * creates its own directory.
 */
package app.sync;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class StoreHolder {
  private final ProductFileStore productStore;
  private final StatusUpdateFileStore statusUpdateStore;

  public StoreHolder(File directory) {
    Intrinsics.checkNotNullParameter(directory, "directory");
    directory.mkdirs();
    // The two subdirectories keep product files and status update files apart, so getAll on one
    // store never reads the other's files.
    this.productStore = new ProductFileStore(new File(directory, "products"));
    this.statusUpdateStore = new StatusUpdateFileStore(new File(directory, "statusUpdates"));
  }

  public final ProductStore getProductStore() {
    return this.productStore;
  }

  public final StatusUpdateStore getStatusUpdateStore() {
    return this.statusUpdateStore;
  }
}
