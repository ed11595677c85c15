/*
 * Builds loggers that share one list of appenders per prefix: a rolling file named after the
 * prefix, plus Android logcat. Three shared factories exist as static fields. When the
 * configuration file changes, reloadAll rebuilds their appenders and recomputes levels from the
 * current LoggerConfig. Each logger created is kept so that a reload can hand it the new appenders
 * and level.
 */
package com.lanraria.fenbevio.diagnostic;

import android.os.Environment;

import com.lanraria.configuration.data.LogLevelOverride;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.fenbevio.util.StorageLocations;

public class LoggerFactory implements ILoggerFactory {
    public static final LoggerFactory RemoteClient = new LoggerFactory("RemoteClient");
    public static final LoggerFactory LanraRia = new LoggerFactory("LanraRia");
    public static final LoggerFactory LanraRiaHtml = new LoggerFactory("LanraRia.Html");

    private final String prefix;
    /**
     * Not final because reload replaces the whole list and then passes the new list to every
     * stored logger.
     */
    private List<Appender> appenders;
    private final List<Logger> loggers = new ArrayList<>();

    public LoggerFactory(String prefix) {
        this.prefix = prefix;
        appenders = initAppenders();
    }

    /**
     * Synchronized with Create, so a logger made during a reload is neither handed closed
     * appenders nor skipped by the update loop below. Old appenders are closed before new ones
     * reopen the same file name.
     */
    private synchronized void reload() {
        for (Appender appender : appenders) {
            appender.close();
        }
        appenders = initAppenders();

        for (Logger logger : loggers) {
            logger.setAppenders(appenders);
            logger.setLevel(getLevel(logger.GetName()));
        }
    }

    public static void reloadAll() {
        // These fields are null only while LoggerFactory's static initializer is still running,
        // for example if a reload starts from inside the first constructor call.
        if (RemoteClient != null) {
            RemoteClient.reload();
        }
        if (LanraRia != null) {
            LanraRia.reload();
        }
        if (LanraRiaHtml != null) {
            LanraRiaHtml.reload();
        }
    }

    @Override
    public synchronized ILogger Create(String name) {
        Logger logger = new Logger(name, getLevel(name), appenders);
        loggers.add(logger);
        return logger;
    }

    protected Level getLevel(String loggerName) {
        for (LogLevelOverride levelOverride : LoggerConfig.get().getLevelOverrides()) {
            // The first override whose logger name matches exactly, case-sensitively, wins;
            // otherwise the global level applies.
            if (levelOverride.getLogger().equals(loggerName)) {
                return Level.fromInt((int) levelOverride.getLevel());
            }
        }
        return Level.fromInt((int) LoggerConfig.get().getLevel());
    }

    public String getName() {
        return prefix;
    }

    protected List<Appender> initAppenders() {
        List<Appender> appenders = new ArrayList<>();
        try {
            // With the default location, "$(ExternalFilesDir)/Logs" becomes the data directory
            // path followed by "/Logs".
            String location = LoggerConfig.get().getLocation()
                    .replace("$(ExternalStorage)", Environment.getExternalStorageDirectory().getPath())
                    .replace("$(ExternalFilesDir)", StorageLocations.getDataDir(null).getPath());
            // For example, the prefix "LanraRia.Html" writes to "<location>/LanraRia.Html.log".
            MidnightRollingFileAppender appender = new MidnightRollingFileAppender(location + File.separator + prefix + ".log");
            // A negative count is clamped to 0 backups. A size of 0 or below becomes 1 MB, and 50
            // becomes 52,428,800 bytes.
            appender.setMaxBackupIndex((int) Math.max(0, LoggerConfig.get().getFileCount()));
            appender.setMaximumFileSize(Math.max(1, LoggerConfig.get().getMaxSize()) * 1024 * 1024);
            appender.setImmediateFlush(true);
            appenders.add(appender);
        } catch (IOException e) {
            // without a file appender only logcat is used
        }

        // Added whether or not the file appender was created, so the list is never empty.
        appenders.add(new LogCatAppender());
        return appenders;
    }
}
