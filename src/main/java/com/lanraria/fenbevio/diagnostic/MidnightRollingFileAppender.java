/*
 * Writes log events to a file and rotates it when the calendar day differs between two writes or
 * when the file reaches a size limit. Rotation drops the oldest numbered backup and moves each
 * other backup up one number. It then renames the current file to name.1 and opens a new file. The
 * size check relies on the writer's count, which setFile seeds from the existing file length when
 * appending.
 */
package com.lanraria.fenbevio.diagnostic;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

import org.joda.time.DateTime;

public class MidnightRollingFileAppender extends FileAppender {
    /**
     * Defaults of 10 MB and one backup; initAppenders overrides both from the configuration.
     */
    protected long maxFileSize = 10 * 1024 * 1024;
    protected int maxBackupIndex = 1;
    /**
     * 0 allows a size rollover as soon as the limit is reached; after a failed rename it holds the
     * count the file must reach before another attempt.
     */
    private long nextRollover = 0;
    /**
     * Null until the first write, which seeds it from the file's last-modified time if the file
     * exists.
     */
    private DateTime lastWriteTime = null;

    public MidnightRollingFileAppender() {
    }

    public MidnightRollingFileAppender(String filename) throws IOException {
        super(filename);
    }

    MidnightRollingFileAppender(String filename, boolean append) throws IOException {
        super(filename, append);
    }

    public int getMaxBackupIndex() {
        return maxBackupIndex;
    }

    public long getMaximumFileSize() {
        return maxFileSize;
    }

    /**
     * Move files up one in number.  Delete or rename oldest file.
     * Name current file and create new one.
     */
    public void rollOver() {
        if (writer != null) {
            // If the rename below fails, the file keeps growing. For example, with a 50 MB limit,
            // a failure at 52,428,900 bytes defers the next try until the count reaches
            // 104,857,700.
            nextRollover = writer.getCount() + maxFileSize;
        }

        boolean renameSucceeded = true;
        if (maxBackupIndex > 0) {
            // With maxBackupIndex 3: delete name.3, rename name.2 to name.3 and name.1 to name.2,
            // then move the current file to name.1.
            File file = new File(fileName + '.' + (maxBackupIndex));
            if (file.exists()) {
                renameSucceeded = file.delete();
            } else {
                renameSucceeded = true;
            }
            //  rename files
            for (int i = maxBackupIndex - 1; i >= 1 && renameSucceeded; i--) {

                file = new File(fileName + '.' + i);

                if (file.exists()) {
                    renameSucceeded = file.renameTo(new File(fileName + '.' + (i + 1)));
                }
            }

            if (renameSucceeded) {
                File target = new File(fileName + '.' + 1);

                // Closed first so the open stream is not left writing into the file once it
                // becomes name.1.
                this.closeFile();

                renameSucceeded = new File(fileName).renameTo(target);

                if (!renameSucceeded) {
                    try {
                        // Reopens the unrenamed file in append mode so logging continues;
                        // renameSucceeded stays false, which skips the non-append open below.
                        setFile(fileName, true, bufferedIO, bufferSize);
                    } catch (IOException e) {
                        if (e instanceof InterruptedIOException) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        }

        if (renameSucceeded) {
            try {
                // With maxBackupIndex 0, no backups are made and this reopens the current file
                // without append.
                this.setFile(fileName, false, bufferedIO, bufferSize);
                this.nextRollover = 0;
            } catch (IOException e) {
                if (e instanceof InterruptedIOException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public synchronized void setFile(String file, boolean append, boolean bufferedIO, int bufferSize)
            throws IOException {
        super.setFile(file, append, this.bufferedIO, this.bufferSize);
        if (append) {
            File f = new File(file);
            // Seeds the count with the bytes already on disk, so the size limit covers data
            // written before this appender opened the file.
            writer.setCount(f.length());
        }
    }

    public void setMaxBackupIndex(int maxBackups) {
        this.maxBackupIndex = maxBackups;
    }

    public void setMaximumFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    @Override
    protected void subAppend(LoggingEvent event) {
        if (lastWriteTime == null) {
            File file = new File(fileName);
            if (file.exists()) {
                lastWriteTime = new DateTime(file.lastModified());
            }
        }

        DateTime thisWriteTime = new DateTime(event.getTimeStamp());

        // Joda DateTime uses the default time zone. Comparing the year as well means the same
        // day-of-year in different years still rolls over.
        if (lastWriteTime != null && (lastWriteTime.getDayOfYear() != thisWriteTime.getDayOfYear() || lastWriteTime.getYear() != thisWriteTime.getYear())) {
            rollOver();
        }

        lastWriteTime = thisWriteTime;

        super.subAppend(event);

        if (fileName != null && writer != null) {
            long size = writer.getCount();
            // Checked after writing, so the event that crosses the limit is the last one in the
            // old file.
            if (size >= maxFileSize && size >= nextRollover) {
                rollOver();
            }
        }
    }
}
