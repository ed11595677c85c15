/*
 * Sets the device clock from a server time endpoint and holds back queued work until that attempt
 * has ended. whenSynced queues a runnable and, for the first queued call, loads settings; if time
 * sync is enabled and requestTime's conditions hold, a new thread fetches the time with randomized
 * exponential backoff for up to two minutes, sets the clock through a shell date command and
 * stores the time as lastSync. Whatever the outcome, runPendingTasks marks the instance synced and
 * submits the queue to the executor, after which whenSynced runs callers inline. The pendingTasks
 * lock guards both flags and the queue.
 */
package com.lanraria.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.JsonReader;

import com.google.inject.Inject;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.Settings;
import com.lanraria.fenbevio.SslUtilities;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

public class TimeSync {
    private static final ILogger log = LoggerFactory.RemoteClient.Create("RemoteClient.TimeSync");
    private final ShellExecutor shellExecutor;
    private final List<Runnable> pendingTasks;
    final ContextProvider2 contextProvider;
    final Configurations configurations;
    private final ExecutorService executor;
    private final SSLSocketFactory socketFactory;
    private final HostnameVerifier hostnameVerifier;
    /**
     * Both guarded by the pendingTasks lock: syncPending blocks a second settings load while one
     * is in flight, and synced, once set, is never cleared.
     */
    private boolean syncPending = false;
    private boolean synced = false;

    @Inject
    public TimeSync(Configurations configurations, ContextProvider2 contextProvider,
                    ShellExecutor shellExecutor, ExecutorService executor) {
        this.contextProvider = contextProvider;
        this.shellExecutor = shellExecutor;
        this.configurations = configurations;
        this.pendingTasks = new ArrayList<>();
        this.executor = executor;

        this.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        this.socketFactory = SslUtilities.createSocketFactory(false);
    }

    /**
     * Can run on the settings callback thread or the fetch thread; queued tasks are submitted to
     * the executor instead of running on that thread.
     */
    private void runPendingTasks() {
        synchronized (pendingTasks) {
            synced = true;
            syncPending = false;
            for (Runnable r : pendingTasks) {
                executor.submit(r);
            }
            pendingTasks.clear();
        }
    }

    /**
     * Waits up to 15 s each for the command to start and to finish, turning timeouts, an error
     * result or interruption into an exception.
     */
    private void runShellCommand(String command) throws Exception {
        ShellExecutor.ShellCommandResult result = shellExecutor.executeWithoutHandler(true,
                Duration.millis(15000), command);
        try {
            if (!result.waitForStart(15000)) {
                throw new Exception("Starting of SHELL timed out.");
            }
            if (!result.waitForCompletion(15000)) {
                throw new Exception("Starting of SHELL timed out.");
            }
            if (result.hasError()) {
                throw new Exception("Starting of SHELL failed.");
            }
        } catch (InterruptedException ex) {
            throw new Exception("Job interrupted", ex);
        }
    }

    private void fetchServerTime(URL url) {
        // Uptime measures elapsed time across attempts without depending on the wall clock, which
        // this method may be about to change.
        long startTime = SystemClock.uptimeMillis();
        long attempts = 0;
        IOException lastException = null;

        DateTime time = null;
        // Loops until a time is parsed or the retry budget runs out; a response with no "value"
        // field leaves time null and is retried.
        while (time == null) {
            if (attempts > 0) {
                long timeUsed = SystemClock.uptimeMillis() - startTime;
                // The wait is a random whole number of seconds below 2^attempts. For example,
                // 0–1 s before the second attempt and 0–3 s before the third.
                long waitMillis = (long) (Math.floor(Math.random() * Math.pow(2, attempts)) * 1000);
                // For example, with 110 s already used, a drawn wait of 15 s would pass 120 s and
                // ends the loop, though a shorter draw would not.
                if (timeUsed + waitMillis > 120 * 1000) {
                    // stop retrying once the next attempt would exceed two minutes
                    break;
                }
                // Broadcasts the WAIT action only to this app's package, with waitUntil one minute
                // ahead on the uptime clock, and re-sends it before each backoff sleep.
                Context context = contextProvider.getContext();
                Intent i = new Intent("com.lanraria.android.watchdog.WAIT");
                i.setPackage(context.getPackageName());
                i.putExtra("waitUntil", SystemClock.uptimeMillis() + 60000);
                context.sendBroadcast(i);
                SystemClock.sleep(waitMillis);
            }
            attempts++;
            try {
                HttpURLConnection httpsURLConnection = (HttpURLConnection) url.openConnection();
                try {
                    String protocol = url.getProtocol();
                    // Plain http URLs skip the custom TLS setup; requestTime always builds https
                    // ones.
                    if (protocol != null && protocol.equalsIgnoreCase("https")) {
                        ((HttpsURLConnection)httpsURLConnection).setSSLSocketFactory(this.socketFactory);
                        ((HttpsURLConnection)httpsURLConnection).setHostnameVerifier(this.hostnameVerifier);
                    }

                    InputStreamReader inputStreamReader = new InputStreamReader(httpsURLConnection.getInputStream());
                    try (JsonReader reader = new JsonReader(inputStreamReader)) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            if (name.equals("value")) {
                                // Parsed as an ISO 8601 date-time, and a string with no offset is
                                // read as UTC.
                                time = DateTime.parse(reader.nextString(), ISODateTimeFormat.dateTimeParser().withZoneUTC());
                            }
                            else reader.skipValue();
                        }
                        reader.endObject();
                    }
                } finally {
                    if (httpsURLConnection != null) {
                        httpsURLConnection.disconnect();
                    }
                }
            } catch (IOException ex) {
                lastException = ex;
            } catch (RuntimeException ex) {
                lastException = new IOException(ex);
            }
        }

        // On failure the last stored sync time is applied, setting the clock back to that earlier
        // instant.
        if (time != null) {
            applySystemTime(time);
        } else {
            SharedPreferences preferences = contextProvider.getContext().getSharedPreferences("FenbeVio", 0);
            if (preferences.contains("lastSync")) {
                log.Debug(lastException, "Time request failed. Falling back to last sync time");
                long lastSync = preferences.getLong("lastSync", 0);
                applySystemTime(new DateTime(lastSync));
            } else {
                log.Debug("Time request failed.", lastException);
            }
        }

        // Reached on both success and failure, releasing the queued work.
        runPendingTasks();
    }

    private void fetchServerTimeAsync(final URL url) {
        // Runs on its own thread, so the blocking retries stay off both the caller's thread and
        // the executor.
        new Thread(() -> fetchServerTime(url)).start();
    }

    private void applySystemTime(DateTime time) {
        try {
            // The pattern gives month, day, hour, minute, four-digit year and seconds in UTC, the
            // layout named by the -D argument, and -u makes date read it as UTC.
            runShellCommand("date -u -D MMDDhhmm[[CC]YY][.ss] " +
                    DateTimeFormat.forPattern("MMddHHmmyyyy.ss").withZoneUTC().print(time));
            SharedPreferences preferences = contextProvider.getContext().getSharedPreferences("FenbeVio", 0);
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            // Stored only after the command succeeded, since a failure throws before this line.
            preferencesEditor.putLong("lastSync", time.getMillis());
            preferencesEditor.apply();
        } catch (Exception ex) {
            log.Debug(ex, "Failed to set time. Exception: " + ex.getMessage());
        }
    }

    private void requestTime() {
        SharedPreferences preferences = contextProvider.getContext().getSharedPreferences("FenbeVio", 0);
        // With nothing stored, the Long.MAX_VALUE default passes the check, so a device with a
        // "guid" but no earlier sync fetches, while a stored past sync time skips the fetch.
        long lastSync = preferences.getLong("lastSync", Long.MAX_VALUE);
        if (preferences.contains("guid") && lastSync > System.currentTimeMillis()) {
            // Host and port come from preferences, with 443 as the default port.
            String host = preferences.getString("host", "management.example");
            try {
                URL url = new URL("https", host, preferences.getInt("port", 443), "/SrsService/time/utcnow");
                fetchServerTimeAsync(url);
            } catch (MalformedURLException e) {
                runPendingTasks();
            }
        } else{
            runPendingTasks();
        }
    }

    public void whenSynced(Runnable runnable) {
        synchronized (pendingTasks) {
            if (synced) {
                // Once synced, the runnable runs inline on the caller's thread, unlike queued
                // ones, which go to the executor.
                runnable.run();
            } else {
                pendingTasks.add(runnable);
                // Only the first caller starts the settings load; later callers just queue until
                // it ends.
                if (!syncPending) {
                    syncPending = true;
                    configurations.getSettings(new Configurations.ConfigurationListener() {
                        @Override
                        public void onLoaded(Settings settings) {
                            try {
                                if (settings.getSystem().getSyncTime()) {
                                    requestTime();
                                } else {
                                    runPendingTasks();
                                }
                            } catch (Exception e) {
                                // Any failure while reading settings goes to onError, so the queue
                                // is still released.
                                onError(e);
                            }
                        }

                        @Override
                        public void onError(Exception ex) {
                            log.Error(ex, "Aborted time sync, because there was no configuration");
                            runPendingTasks();
                        }
                    });
                }
            }
        }
    }
}
