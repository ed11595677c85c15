package com.esotericsoftware.wildcard;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Files and directories under a directory that match glob or regex patterns, in the manner of
 * com.esotericsoftware:wildcard. Relative paths use "/"; iteration gives the full paths, sorted.
 */
public class Paths implements Iterable<String> {

    private static final class Entry {
        final File root;
        final String relative;
        final boolean file;

        Entry(File root, String relative, boolean file) {
            this.root = root;
            this.relative = relative;
            this.file = file;
        }

        String fullPath() {
            return new File(root, relative).getPath();
        }
    }

    private final Map<String, Entry> entries = new TreeMap<>();

    /**
     * In a glob "*" matches within one name, "?" one character, and "**" any number of folders.
     */
    public Paths glob(String dir, String... patterns) {
        for (String pattern : patterns) {
            String glob = pattern.trim().replace('\\', '/');
            while (glob.startsWith("/"))
                glob = glob.substring(1);
            int depth = glob.contains("**") ? Integer.MAX_VALUE : glob.split("/").length;
            add(dir, Pattern.compile(globToRegex(glob)), depth);
        }
        return this;
    }

    /**
     * The regex must match the whole relative path.
     */
    public Paths regex(String dir, String regex) {
        add(dir, Pattern.compile(regex), Integer.MAX_VALUE);
        return this;
    }

    public Paths filesOnly() {
        Paths result = new Paths();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (e.getValue().file)
                result.entries.put(e.getKey(), e.getValue());
        }
        return result;
    }

    public List<String> getRelativePaths() {
        List<String> result = new ArrayList<>(entries.size());
        for (Entry e : entries.values())
            result.add(e.relative);
        return result;
    }

    @Override
    public Iterator<String> iterator() {
        return new ArrayList<>(entries.keySet()).iterator();
    }

    private void add(String dir, Pattern pattern, int depth) {
        File root = new File(dir);
        scan(root, root, "", pattern, depth);
    }

    private void scan(File root, File directory, String prefix, Pattern pattern, int depth) {
        File[] children = directory.listFiles();
        if (children == null || depth <= 0)
            return;
        for (File child : children) {
            String relative = prefix + child.getName();
            if (pattern.matcher(relative).matches()) {
                Entry entry = new Entry(root, relative, child.isFile());
                entries.put(entry.fullPath(), entry);
            }
            if (child.isDirectory())
                scan(root, child, relative + "/", pattern, depth - 1);
        }
    }

    private static String globToRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*' && glob.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                i += 2;
            } else if (c == '*' && glob.startsWith("**", i)) {
                regex.append(".*");
                i++;
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return regex.toString();
    }
}
