package com.lanraria.objectmodel.io;

import java.io.Serializable;

/**
 * File properties
 * 
 */
public class FileProperties implements Serializable {

	/**
	 * Returns 'true' if the path is a regular file.
	 */
	public boolean isFile;

	/**
	 * Returns the full path and filename.
	 */
	public String path;

	/**
	 * Returns the filename.
	 */
	public String name;

	/**
	 * Returns 'true' if the path is a directory.
	 */
	public Boolean isDirectory;

	/**
	 * Returns the files extension (if any).
	 */
	public String extension;

	/**
	 * Returns 'true' if the file is marked as hidden in the file system.
	 */
	public Boolean isHidden;

	/**
	 * Returns the file creation date and time. ('null' if not available)
	 */
	public Long created;

	/**
	 * Returns the last modified date and time.
	 */
	public Long lastModified;

	/**
	 * Returns the size of the file in bytes.
	 */
	public Long size;

}
