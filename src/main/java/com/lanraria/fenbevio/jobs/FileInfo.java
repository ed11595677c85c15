/*
 * Serializable record of a file's directory, name, version, creation and modification times, and
 * size. Equality and hash code use only name, directory and size, so two records that differ only
 * in version or times are equal and collapse together in hash-based collections.
 */
package com.lanraria.fenbevio.jobs;

import strings.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

import org.joda.time.DateTime;

public class FileInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String directory;
    public String name;
    public String version;
    public DateTime created;
    public DateTime modified;
    /**
     * Not set by the five-argument constructor, so it stays 0 there.
     */
    public long size;

    public FileInfo() {
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FileInfo))
            return false;

        boolean result = false;
        FileInfo fileInfo = (FileInfo)obj;
        result = Objects.equals(this.name, fileInfo.name);

        return result && Objects.equals(this.directory, fileInfo.directory) &&
               this.size == fileInfo.size;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, directory, size);
    }

    @Override
    public String toString() {
        // Joins the non-blank directory and name with the platform separator: directory "/tmp" and
        // name "a.txt" give "/tmp/a.txt" where the separator is '/', and a blank name leaves a
        // trailing separator.
        StringBuilder path = new StringBuilder();

        if (!StringUtils.isNullOrWhiteSpace(directory)) {
            path.append(directory)
                .append(File.separatorChar);
        }

        if (!StringUtils.isNullOrWhiteSpace(name)) {
            path.append(name);
        }

        return path.toString();
    }

    public FileInfo(String path, String name, String version, DateTime created, DateTime modified) {
        this.directory = path;
        this.name = name;
        this.version = version;
        this.created = created;
        this.modified = modified;
    }
}
