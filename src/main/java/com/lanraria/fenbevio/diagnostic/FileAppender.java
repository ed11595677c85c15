package com.lanraria.fenbevio.diagnostic;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;

public class FileAppender extends WriterAppender {
  protected boolean fileAppend = true;
  protected String fileName = null;

  protected boolean bufferedIO = false;
  /**
   * 8 * 1024 = 8192 characters. Only used when bufferedIO is true.
   */
  protected int bufferSize = 8 * 1024;

  /**
   * Closes the current file and forgets its name.
   */
  protected void reset() {
    closeFile();
    this.fileName = null;
    super.reset();
  }

  protected void closeFile() {
    if (this.writer != null) {
      try {
        this.writer.close();
      } catch (IOException e) {
        // Restores the thread's interrupt status, which the failed close consumed. Any other close
        // error is ignored.
        if (e instanceof InterruptedIOException) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * The <b>File</b> property takes a string value which should be the name of
   * the file to append to.
   */
  public void setFile(String file) {
    // Only records the name and opens nothing. A null argument throws NullPointerException.
    fileName = file.trim();
  }

  /**
   * Returns the value of the <b>Append</b> property.
   */
  public boolean getAppend() {
    return fileAppend;
  }

  /**
   * Returns the value of the <b>File</b> property.
   */
  public String getFile() {
    return fileName;
  }

  /**
   * Call this method to initialize the file appender with the file name and
   * how it should be handled.
   * <p/>
   *
   * @param fileName   file location
   * @param append     if true, append to existing file contents, else start with an empty file.
   * @param bufferedIO if true, output is written through a buffer
   * @param bufferSize size of that buffer
   * @throws IOException thrown if the file cannot be opened for writing.
   */
  synchronized
  public
  void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
          throws IOException {

    // With a buffer, immediate flushing is turned off, otherwise every event would empty the
    // buffer at once. Unbuffered calls leave the setting unchanged.
    if (bufferedIO) {
      this.setImmediateFlush(false);
    }

    // The old file is closed and its name cleared before the new one is opened. If opening fails,
    // the appender is left without any file.
    reset();
    FileOutputStream ostream = null;
    try {
      ostream = new FileOutputStream(fileName, append);
    } catch (FileNotFoundException ex) {
      // Create a missing parent directory and try again
      String parentName = new File(fileName).getParent();
      // The retry happens only when the parent is missing and mkdirs succeeds. Otherwise the
      // original exception is rethrown, because an existing parent means some other cause.
      if (parentName != null) {
        File parentDir = new File(parentName);
        if (!parentDir.exists() && parentDir.mkdirs()) {
          ostream = new FileOutputStream(fileName, append);
        } else {
          throw ex;
        }
      } else {
        throw ex;
      }
    }
    Writer fw = createWriter(ostream);
    Writer writer = fw;
    if (bufferedIO) {
      writer = new BufferedWriter(fw, bufferSize);
    }
    this.writer = new CountingWriter(writer);

    // The settings are stored only after the stream opened, so a failed call keeps none of the new
    // values.
    this.fileName = fileName;
    this.fileAppend = append;
    this.bufferedIO = bufferedIO;
    this.bufferSize = bufferSize;
  }

  /**
   * Get the value of the <b>BufferedIO</b> option.
   */
  public
  boolean getBufferedIO() {
    return this.bufferedIO;
  }

  /**
   * Get the size of the IO buffer.
   */
  public
  int getBufferSize() {
    return this.bufferSize;
  }

  /**
   * The default constructor does not do anything.
   */
  public FileAppender() {
  }

  /**
   * Instantiate a <code>FileAppender</code> and open the file designated by
   * <code>filename</code>. The opened filename will become the output
   * destination for this appender.
   * <p/>
   * <p>If the <code>append</code> parameter is true, the file will be
   * appended to. Otherwise, the file desginated by
   * <code>filename</code> will be truncated before being opened.
   * <p/>
   * <p>If the <code>bufferedIO</code> parameter is <code>true</code>,
   * then buffered IO will be used to write to the output file.
   */
  public
  FileAppender(String filename, boolean append, boolean bufferedIO, int bufferSize)
          throws IOException {
    setFile(filename, append, bufferedIO, bufferSize);
  }

  /**
   * Instantiate a FileAppender and open the file designated by
   * <code>filename</code>. The opened filename will become the ouput
   * destination for this appender.
   * <p/>
   * If the <code>append</code> parameter is true, the file will be appended
   * to. Otherwise, the file desginated by <code>filename</code> will be
   * truncated before being opened.
   */
  public
  FileAppender(String filename, boolean append)
          throws IOException {
    // Unbuffered. bufferSize still holds its field default of 8192 here, because field
    // initializers run before the constructor body.
    setFile(filename, append, false, bufferSize);
  }

  /**
   * Instantiate a FileAppender and open the file designated by
   * <code>filename</code>. The opened filename will become the output
   * destination for this appender.
   * <p/>
   * <p>The file will be appended to.
   */
  public
  FileAppender(String filename) throws IOException {
    this(filename, true);
  }
}
