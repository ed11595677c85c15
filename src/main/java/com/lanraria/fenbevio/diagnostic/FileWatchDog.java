package com.lanraria.fenbevio.diagnostic;

import java.io.File;

/**
 * Checks a file's modification time every delay milliseconds and calls doOnChange when it changed.
 * The constructor checks once, so a present file is loaded before the thread is started.
 */
public abstract class FileWatchDog extends Thread {
    public static final long DEFAULT_DELAY = 60000;

    protected final File file;
    protected long delay = DEFAULT_DELAY;
    /** Set once the file was found missing, so the absence is reported only once. */
    boolean warnedAlready = false;
    private long lastModified = 0;

    protected FileWatchDog(String fileName) {
        super("FileWatchDog");
        this.file = new File(fileName);
        setDaemon(true);
        checkAndConfigure();
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    protected abstract void doOnChange();

    protected void checkAndConfigure() {
        if (!file.exists()) {
            warnedAlready = true;
            return;
        }
        long modified = file.lastModified();
        if (modified != lastModified) {
            lastModified = modified;
            doOnChange();
        }
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            checkAndConfigure();
        }
    }
}
