/*
 * Opens an input stream for a path string. Paths that name the android_asset folder are read from
 * the app's packaged assets, and all other paths are read from the file system.
 */
package app.files;

import android.content.res.AssetManager;

import com.google.inject.Inject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetFileOpener {
    private final AssetManager assetManager;

    @Inject
    public AssetFileOpener(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    private PathSpec parsePath(String str) {
        PathSpec pathSpec = new PathSpec();
        if (str.startsWith("file://")) {
            str = str.substring("file://".length());
        }
        if (str.startsWith("/android_asset/")) {
            str = str.substring("/android_asset/".length());
            pathSpec.isAsset = true;
        }
        pathSpec.path = str;
        return pathSpec;
    }

    public InputStream open(String filepath) throws IOException {
        PathSpec ps = parsePath(filepath);
        if (ps.isAsset) {
            return assetManager.open(ps.path);
        }
        return new FileInputStream(ps.path);
    }

    private static class PathSpec {
        String path;
        Boolean isAsset = Boolean.FALSE;

        private PathSpec() {
        }
    }
}
