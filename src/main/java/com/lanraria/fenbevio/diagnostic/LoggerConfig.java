/*
 * Holds one process-wide logging configuration that is loaded lazily on the first get() call. That
 * call makes sure a Logs data folder exists, writes a default JSON config there if none is
 * present, and starts a file watcher. The watcher's change callback re-reads the file, replaces
 * non-positive file count and size values and saves them back, then has LoggerFactory rebuild its
 * appenders. Any I/O or parse failure during setup or reload falls back to the hard-coded defaults
 * and logs a warning.
 */
package com.lanraria.fenbevio.diagnostic;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.LoggingConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import app.fenbevio.util.StorageLocations;

public class LoggerConfig {
    /**
     * Shared by get() and the watcher callback; while it is null, get() runs the setup again.
     */
    private static LoggingConfig Instance;

    static LoggingConfig getInstance() {
        return Instance;
    }

    static void setInstance(LoggingConfig value) {
        LoggerConfig.Instance = value;
    }

    /**
     * Returns a fresh default object on each call, so the callback never shares one instance that
     * a later edit could change.
     */
    static LoggingConfig fallbackConfig() {
        return getDefaultConfig();
    }

    public static LoggingConfig get() {
        File logsFolder;
        if (Instance == null) {
            try {
                logsFolder = StorageLocations.getDataDir("Logs");
                if (!logsFolder.exists() && !logsFolder.mkdirs()) {
                    throw new IOException("Could not create logs directory");
                }
                // The same Gson instance is captured by the callback and used for every later read
                // and write.
                Gson gson = Configurations.createGson();

                File config = new File(logsFolder, "logging.config");
                // An existing file is left untouched, so values edited in it survive restarts.
                if (!config.exists()) {
                    writeConfiguration(gson, config, getDefaultConfig());
                }

                FileWatchDog watchdog = new FileWatchDog(config.getAbsolutePath()) {
                    @Override
                    protected void doOnChange() {
                        try {
                            // A read or parse failure here jumps to the catch below, which
                            // replaces the configuration with defaults rather than keeping the
                            // previous one.
                            setInstance(readConfiguration(gson, config));

                            // Replace non-positive values and persist the corrected configuration.
                            if (getInstance().getFileCount() <= 0 || getInstance().getMaxSize() <= 0) {
                                if (getInstance().getFileCount() <= 0) {
                                    getInstance().setFileCount(30);
                                }
                                if (getInstance().getMaxSize() <= 0) {
                                    getInstance().setMaxSize(50);
                                }
                                // If the watcher reports this write as another change, the next
                                // pass finds positive values and does not write again.
                                writeConfiguration(gson, config, getInstance());
                            }

                            // Runs after Instance is updated, because LoggerFactory reads levels
                            // and file settings back through get().
                            LoggerFactory.reloadAll();
                        } catch (IOException e) {
                            setInstance(fallbackConfig());
                            Log.w("LoggerFactory", String.format("Failed to update a logging configuration. Exception: %s", e.getMessage()), e);
                        }
                    }
                };
                watchdog.setDelay(5000L);
                watchdog.start();

                // A warning from the watch dog is treated as a missing configuration file.
                if (watchdog.warnedAlready)
                    throw new FileNotFoundException();
            } catch (IOException e) {
                Instance = getDefaultConfig();
                Log.w("LoggerFactory", String.format("Failed to load a logging configuration, referred to a default one. Exception: %s", e.getMessage()), e);
            }
        }

        return Instance;
    }

    private static LoggingConfig getDefaultConfig() {
        LoggingConfig config = new LoggingConfig();
        config.setLevel(20L);
        // Starts as an empty list so LoggerFactory.getLevel can iterate it without a null check.
        config.setLevelOverrides(new ArrayList<>());

        // The placeholder stays in the stored string; LoggerFactory.initAppenders replaces it with
        // the data directory path when it builds the file appender.
        config.setLocation("$(ExternalFilesDir)" + File.separator + "Logs");
        config.setFileCount(30);
        // The size is in megabytes: initAppenders multiplies it by 1024 * 1024, so 50 becomes
        // 52,428,800 bytes.
        config.setMaxSize(50);

        return config;
    }

    private static LoggingConfig readConfiguration(Gson gson, File config) throws IOException {
        try (InputStream inputStream = new FileInputStream(config);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream)) {
            LoggingConfig loggingConfig = gson.fromJson(inputStreamReader, LoggingConfig.class);
            // Gson returns null for an empty file, and turning that into an IOException lets
            // callers handle every load failure the same way.
            if (loggingConfig == null) {
                throw new IOException("Empty logging configuration");
            }
            return loggingConfig;
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }

    private static void writeConfiguration(Gson gson, File config, LoggingConfig loggingConfig) throws IOException {
        // FileOutputStream opens the file truncated, so the whole configuration is replaced rather
        // than appended.
        try (OutputStream outputStream = new FileOutputStream(config);
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream)) {
            gson.toJson(loggingConfig, LoggingConfig.class, outputStreamWriter);
        }
    }
}
