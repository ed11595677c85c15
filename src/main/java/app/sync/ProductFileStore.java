/*
 * Keeps staged product records as JSON files, one per product, in a directory created when the
 * store is built, with each file named after the product name. save and saveUnchecked write or
 * overwrite a record, and load reads one back, giving null when the file is missing or cannot be
 * decoded. takeAllExcept decodes and deletes every file whose name is not in the given list, while
 * getAll decodes every file and deletes nothing. Methods with no throws clause pass checked I/O
 * errors on through sneakyThrow.
 */
package app.sync;

import kotlin.ExceptionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import updater.data.StagingProductInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JvmStreamsKt;

public final class ProductFileStore implements ProductStore {
  /**
   * Holds one file per product, named by the product name, so two products with the same name
   * share one file and the later save replaces the earlier.
   */
  private final File directory;

  public ProductFileStore(File directory) {
    Intrinsics.checkNotNullParameter(directory, "directory");
    this.directory = directory;
    // Also creates missing parents; the result is not checked, so a directory that cannot be
    // created only shows up as an error when a file is later opened.
    directory.mkdirs();
  }

  @Override
  public void save(StagingProductInfo productInfo) throws IOException {
    Intrinsics.checkNotNullParameter(productInfo, "productInfo");
    File file = new File(this.directory, productInfo.getProductName());
    // Opening truncates any existing file, so the new JSON fully replaces the previous record.
    OutputStream stream = new FileOutputStream(file);

    try {
      Json json = Json.Default;
      JvmStreamsKt.encodeToStream(json, StagingProductInfo.Companion.serializer(), productInfo, stream);
    } catch (Throwable e) {
      try {
        stream.close();
      } catch (Throwable closeError) {
        ExceptionsKt.addSuppressed(e, closeError);
      }
      throw e;
    }

    // After a successful write, an error while closing is discarded.
    try {
      stream.close();
    } catch (Throwable e) {

    }
  }

  @Override
  public void saveUnchecked(StagingProductInfo productInfo) {
    // Same steps as save, but the outer catch lets IOException escape this method even though it
    // declares no checked exceptions.
    try {
      Intrinsics.checkNotNullParameter(productInfo, "productInfo");
      File file = new File(this.directory, productInfo.getProductName());
      OutputStream stream = new FileOutputStream(file);

      try {
        Json json = Json.Default;
        JvmStreamsKt.encodeToStream(json, StagingProductInfo.Companion.serializer(), productInfo, stream);
      } catch (Throwable e) {
        try {
          stream.close();
        } catch (Throwable closeError) {
          ExceptionsKt.addSuppressed(e, closeError);
        }
        throw e;
      }

      try {
        stream.close();
      } catch (Throwable e) {

      }
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  @Override
  public StagingProductInfo load(String productName) throws FileNotFoundException {
    Intrinsics.checkNotNullParameter(productName, "productName");
    File file = new File(this.directory, productName);

    StagingProductInfo loadedProduct;
    // A product that was never saved gives null rather than an exception.
    if(!file.exists()) {
      return null;
    } else {
      InputStream stream = new FileInputStream(file);

      try {
        Json json = Json.Default;
        loadedProduct = JvmStreamsKt.decodeFromStream(json, StagingProductInfo.Companion.serializer(), stream);
      } catch (Exception e) {
        try {
          stream.close();
        } catch (Throwable closeError) {

        }
        return null;
      } catch (Throwable e) {
        try {
          stream.close();
        } catch (Throwable closeError) {
          ExceptionsKt.addSuppressed(e, closeError);
        }
        throw e;
      }

      try {
        stream.close();
      } catch (Throwable e) {

      }

      return loadedProduct;
    }
  }

  @Override
  public List<StagingProductInfo> takeAllExcept(List<String> productNames) {
    try {
      Intrinsics.checkNotNullParameter(productNames, "productNames");

      List<StagingProductInfo> result = new ArrayList<>();
      File[] files = this.directory.listFiles();
      if (files != null) {
        for (File file : files) {
          String fileName = file.getName();

          // Names in the list are kept on disk; for example, with files a, b and c and the list
          // [b], a and c are decoded and removed and b stays.
          if(!productNames.contains(fileName)) {
            InputStream stream = new FileInputStream(file);

            try {
              Json json = Json.Default;
              StagingProductInfo unmarshalledProduct = JvmStreamsKt.decodeFromStream(json, StagingProductInfo.Companion.serializer(), stream);
              // Only products whose file could be removed are handed out.
              if(file.delete()) {
                result.add(unmarshalledProduct);
              }
            } catch (Exception e) {
              try {
                stream.close();
              } catch (Throwable closeError) {

              }
              // A file that fails to decode is skipped and left in place, so it is neither
              // returned nor deleted.
              continue;
            } catch (Throwable e) {
              try {
                stream.close();
              } catch (Throwable closeError) {
                ExceptionsKt.addSuppressed(e, closeError);
              }
              throw e;
            }

            stream.close();
          }
        }
      }

      return result;
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  @Override
  public List<StagingProductInfo> getAll() {
    try {
      // listFiles gives null when the directory is missing or cannot be read; that case falls
      // through to the empty list below.
      File[] fileList = this.directory.listFiles();

      if (fileList != null) {
        List<StagingProductInfo> result = new ArrayList<>(fileList.length);

        for (File file : fileList) {
          InputStream stream = new FileInputStream(file);

          StagingProductInfo unmarshalledProduct;
          try {
            Json json = Json.Default;
            unmarshalledProduct = JvmStreamsKt.decodeFromStream(json, StagingProductInfo.Companion.serializer(), stream);
          } catch (Throwable e) {
            try {
              stream.close();
            } catch (Throwable closeError) {
              ExceptionsKt.addSuppressed(e, closeError);
            }
            throw e;
          }

          stream.close();
          result.add(unmarshalledProduct);
        }

        return result;
      }

      return CollectionsKt.emptyList();
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
