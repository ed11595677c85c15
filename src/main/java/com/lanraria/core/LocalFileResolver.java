package com.lanraria.core;

import android.content.Context;
import android.net.Uri;

import app.fenbevio.util.StorageLocations;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

// Resolves files with 'sk://data' URL
public class LocalFileResolver {
    private final Context context;
    private File rootDirectory;

    public LocalFileResolver(Context context)
    {
        // An empty fallback root leaves rootDirectory null, so resolveFile falls back to the app
        // files directory.
        this(context, "");
    }

    /**
     * Puts glue only between items: ["a","b"] gives "a/b", and an empty collection gives "".
     */
    private static String join(Collection<String> s, String glue) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iter = s.iterator();

        while (iter.hasNext()) {
            builder.append(iter.next());

            if (!iter.hasNext()) {
                break;
            }

            builder.append(glue);
        }

        return builder.toString();
    }

    private boolean isKnownRoot(List<String> path)
    {
        if (path.size() < 1)
            return false;

        // Only these top-level directories are accepted
        String root = path.get(0);

        return root.equalsIgnoreCase("lanraRia")
                || root.equalsIgnoreCase("provisio")
                || root.equalsIgnoreCase("external");
    }

    public String toPath(Uri uri) {
        // Only "sk" URIs are mapped; any other scheme yields null.
        if (!uri.getScheme().equals("sk")) {
            return null;
        }

        // The root is checked before and after canonicalizing. For "/lanraRia/../etc" the first
        // check passes, but "/etc" fails the second.
        if (!isKnownRoot(uri.getPathSegments())) {
            return null;
        }

        try {
            String absolutePath = new File(uri.getPath()).getCanonicalPath();

            // absolute path starts with a slash
            List<String> components = Arrays.asList(absolutePath.substring(1).split("/"));

            if (!isKnownRoot(components)) {
                return null;
            }

            return join(components, "/");
        }
        catch (IOException i) {
            return null;
        }
    }

    public LocalFileResolver(Context context, String fallbackRoot) {
        this.context = context;

        if (!fallbackRoot.isEmpty()) {
            File root = new File(fallbackRoot);

            // The fallback root is used only if it already is a directory or can be created.
            // Otherwise rootDirectory stays null.
            if ((root.exists() && root.isDirectory()) || (!root.exists() && root.mkdirs())) {
                rootDirectory = root;
            }
        }
    }

    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended so "/x/data2" is not taken as inside "/x/data". The base
            // path itself counts as inside.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

            return filePath.equals(basePath) || filePath.startsWith(prefix);
        }
        catch (IOException i) {
            return false;
        }
    }

    public File resolveFile(Uri uri) {
        if (!uri.getScheme().equals("sk"))
        {
            return null;
        }

        List<String> pathSegments = uri.getPathSegments();

        if (pathSegments.size() < 1 || !pathSegments.get(0).equals("data")) {
            return null;
        }

        if (rootDirectory != null) {
            if (pathSegments.size() > 1) {
                File file = new File(
                        rootDirectory,
                        join(pathSegments.subList(1, pathSegments.size()), "/")
                );

                // Canonical paths are compared, so ".." segments cannot escape rootDirectory.
                return isInside(rootDirectory, file) ? file : null;
            }
            else {
                // A bare "data" path resolves to the root directory itself.
                return rootDirectory;
            }
        }

        File filesDir = StorageLocations.getFilesDir(context, null);
        // The full path, including the "data" segment, is appended to the files directory. The
        // result must stay under filesDir/data.
        File file = new File(filesDir, uri.getPath());

        return isInside(new File(filesDir, "data"), file) ? file : null;
    }

    /**
     * The APK asset an "sk" URI of a known root stands for: sk:///lanraRia/lanraRia.js gives
     * "lanraRia/lanraRia.js". Any other URI gives null.
     */
    public String resolveAssetName(Uri uri) {
        return toPath(uri);
    }
}
