/*
 * String helpers that join and split paths after converting both slash styles to the platform's
 * File.separatorChar, plus a check for characters barred from file names. The path methods
 * normalize first, so mixed separators split the same way.
 */
package app.files;

import strings.StringUtils;

import java.io.File;

public class PathUtils {
    /**
     * A null or empty part falls back to the other. With '/' as separator, ("a\b", "\c")
     * normalizes to "a/b" and "/c", the leading separator is trimmed, and the result is "a/b/c". A
     * base that already ends in '/' gets no second one.
     */
    public static String combinePath(String basePath, String dirName) {
        basePath = normalizePath(basePath);
        String pathToAppend = normalizePath(dirName);
        if (pathToAppend == null || pathToAppend.length() == 0) {
            return basePath;
        }
        if (basePath == null || basePath.length() == 0) {
            return pathToAppend;
        }
        pathToAppend = StringUtils.trimStart(pathToAppend, File.separator);
        if (basePath.charAt(basePath.length() - 1) != File.separatorChar) {
            return basePath + File.separatorChar + pathToAppend;
        }
        return basePath + pathToAppend;
    }

    public static String getDirectoryName(String filePath) {
        if (filePath == null) {
            return null;
        }
        filePath = normalizePath(filePath);
        if (StringUtils.isEqual(filePath, File.separator)) {
            return filePath;
        }
        // Returns everything before the last separator: "/a/b.txt" gives "/a", "b.txt" gives "",
        // and "/x" also gives "" because the separator sits at index zero. Only a lone separator
        // is returned as it is.
        int lastIndex = filePath.lastIndexOf(File.separatorChar);
        return lastIndex != -1 ? filePath.substring(0, lastIndex) : "";
    }

    public static String getFileName(String filePath) {
        if (filePath == null) {
            return null;
        }
        filePath = normalizePath(filePath);
        // A path equal to File.pathSeparator gives "". Otherwise the result is the text after the
        // last separator, so "a/b/" gives "".
        if (StringUtils.isEqual(filePath, File.pathSeparator)) {
            return "";
        }
        int lastIndex = filePath.lastIndexOf(File.separatorChar);
        return lastIndex != -1 ? filePath.substring(lastIndex + 1) : filePath;
    }

    public static boolean isAbsolutePath(String path) {
        if (path == null) {
            return false;
        }
        return new File(normalizePath(path)).isAbsolute();
    }

    public static boolean isRelativePath(String path) {
        // null counts as relative, since isAbsolutePath returns false for it.
        return !isAbsolutePath(path);
    }

    public static boolean hasInvalidChars(String fileName) {
        if (fileName == null) {
            return false;
        }
        boolean hasInvalidChars = false;
        for (int i = 0; i < fileName.length(); i++) {
            if (!isValidFileNameChar(fileName.charAt(i))) {
                hasInvalidChars = true;
                break;
            }
        }
        return hasInvalidChars;
    }

    public static boolean isValidFileNameChar(char c) {
        // Only these six characters are barred, so path separators count as valid.
        return (c == '*' || c == '?' || c == '\"' || c == '<' || c == '>' || c == '|') ? false : true;
    }

    public static String normalizePath(String filepath) {
        if (filepath == null) {
            return null;
        }
        if (File.separatorChar == '\\') {
            return filepath.replace('/', File.separatorChar);
        }
        return filepath.replace('\\', File.separatorChar);
    }
}
