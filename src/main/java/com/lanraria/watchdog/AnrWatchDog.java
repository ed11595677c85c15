/*
 * Reacts to the system ANR broadcast by reading the ANR trace file and killing processes named in
 * it. The receiver registered in the constructor calls killNotResponding. Under a lock, that
 * method parses the file into entries holding pid, time, command line and raw text. It then kills
 * each entry whose process the config allows, whose time is newer than the last handled ANR, and
 * which is not this process. lastAnrTime is the shared watermark that keeps an entry from being
 * acted on twice, and run does no ANR work.
 */
package com.lanraria.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lanraria.util.ProcessManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnrWatchDog implements WatchDogTask {
    final Context context;
    private final ProcessManager processManager;
    private final WatchdogConfig allowList;
    private final SimpleDateFormat traceDateFormat;
    private final Pattern anrHeaderPattern;
    private final Pattern endPattern;
    private final Pattern cmdLinePattern;
    private BroadcastReceiver anrReceiver;
    /**
     * Watermark of the newest trace time already killed. Starting at epoch zero lets the first
     * broadcast act on every entry in the file.
     */
    private Date lastAnrTime = new Date(0);
    /**
     * Held across parse and kill, so two overlapping broadcasts cannot both read the old watermark
     * and kill the same pids.
     */
    private final Object lock = new Object();
    private boolean firstRun = true;

    private class TraceEntry {
        Integer pid;
        Date time;
        String trace;
        String processName;

        public String getProcessName() {
            // Strips everything from the first colon, so "pkg.name:remote" is checked against the
            // config as "pkg.name". processName must be non-null, which parseTraces ensures for
            // every entry it returns.
            return processName.replaceAll(":.*", "");
        }
    }

    AnrWatchDog(WatchDogService service, ProcessManager processManager, WatchdogConfig allowList) {
        context = service;
        this.allowList = allowList;
        this.processManager = processManager;
        anrHeaderPattern = Pattern.compile("----- pid (\\d+) at (\\d+-\\d+-\\d+ \\d+:\\d+:\\d+) -----");
        cmdLinePattern = Pattern.compile("Cmd line: (.*)");
        endPattern = Pattern.compile("----- end (\\d+) -----");
        // The pattern has no seconds. parse reads only the leading "yyyy-MM-dd HH:mm" of the
        // header time and ignores the rest, so 12:34:56 becomes 12:34 and entries from the same
        // minute get equal times.
        traceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        anrReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.w("WatchDogAnr", "ANR dialog showing, going to kill not responding processes ...");
                // Allows up to ten retries, eleven reads in all, when the trace file cannot be
                // read yet.
                killNotResponding(10);
            }
        };
        service.registerReceiver(anrReceiver, new IntentFilter("android.intent.action.ANR"));
    }

    private void killNotResponding(int maxTries) {
        try {
            synchronized (lock) {
                List<TraceEntry> traces = parseTraces();
                Date newLastAnr = new Date(0);
                for (TraceEntry trace : traces) {
                    // An entry whose time is not strictly after lastAnrTime is skipped. Because
                    // times are minute precision, that includes a later ANR in the same minute as
                    // the last kill.
                    if (allowList.isAllowedPackage(trace.getProcessName(), false) && trace.time.after(lastAnrTime) && (trace.pid != android.os.Process.myPid())) {
                        processManager.killPid(trace.pid);
                        Log.w("WatchDogAnr", String.format("killed not responding process %s (%s)\n%s", trace.processName, trace.pid, trace.trace));
                        if (trace.time.after(newLastAnr)) {
                            newLastAnr = trace.time;
                        }
                    }
                }
                // newLastAnr stays at epoch zero when nothing was killed, so the watermark only
                // ever moves forward.
                if (newLastAnr.after(lastAnrTime)) {
                    lastAnrTime = newLastAnr;
                }
            }
        } catch (IOException e) {
            if (maxTries > 0) {
                Log.d("WatchDogAnr", "could not parse traces, going to retry...", e);

                // The catch lies outside the synchronized block, so this 100 ms sleep and the
                // retry do not hold the lock. An interrupt only shortens the wait.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e2) {
                    // ignore
                }

                killNotResponding(maxTries - 1);
            } else {
                Log.w("WatchDogAnr", "could not parse traces", e);
            }
        }

    }

    /**
     * Collects blocks that open with a pid header and close with an end line, keeping each block's
     * text. Lines inside a block are searched only for the first Cmd line and the end marker, so a
     * header inside an unclosed block is swallowed into it. A block whose end line never comes is
     * dropped, as is one lacking pid, time or Cmd line. The end line's pid is not compared with
     * the header's.
     */
    private List<TraceEntry> parseTraces() throws IOException {
        List<TraceEntry> result = new ArrayList<>();
        FileInputStream in = null;
        InputStreamReader inr = null;
        BufferedReader br = null;
        try {
            in = new FileInputStream("/data/anr/traces.txt");
            inr = new InputStreamReader(in);
            br = new BufferedReader(inr);
            String line;
            while ((line = br.readLine()) != null) {
                Matcher matcher = anrHeaderPattern.matcher(line);
                if (matcher.matches()) {
                    TraceEntry entry = new TraceEntry();
                    StringWriter sw = new StringWriter();
                    BufferedWriter bw = new BufferedWriter(sw);
                    bw.append(line);
                    bw.newLine();
                    try {
                        // A digit run too long for int throws NumberFormatException and leaves pid
                        // null, so the entry is dropped later.
                        entry.pid = Integer.parseInt(Objects.requireNonNull(matcher.group(1)));
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                    try {
                        entry.time = traceDateFormat.parse(Objects.requireNonNull(matcher.group(2)));
                    } catch (ParseException e) {
                        // ignore
                    }

                    String entryLine;
                    while ((entryLine = br.readLine()) != null) {
                        bw.append(entryLine);
                        bw.newLine();
                        if (entry.processName == null) {
                            matcher = cmdLinePattern.matcher(entryLine);
                            if (matcher.matches()) {
                                entry.processName = matcher.group(1);
                            }
                        }
                        matcher = endPattern.matcher(entryLine);
                        if (matcher.matches()) {
                            bw.flush();
                            bw.close();
                            entry.trace = sw.toString();
                            if (entry.pid != null && entry.time != null && entry.processName != null) {
                                result.add(entry);
                            }
                            break;
                        }
                    }
                }
            }
        } finally {
            // Closing the BufferedReader also closes the reader and stream beneath it. The further
            // closes cover a failure partway through building the chain.
            if (br != null) {
                br.close();
            }
            if (inr != null) {
                inr.close();
            }
            if (in != null) {
                in.close();
            }
        }
        return result;
    }

    @Override
    public void destroy() {
        // Nulling the receiver makes a second destroy a no-op instead of unregistering twice.
        if (anrReceiver != null) {
            context.unregisterReceiver(anrReceiver);
            anrReceiver = null;
        }
    }


    @Override
    public void run() {
        // Only clears firstRun on its first call; ANR handling comes from the broadcast receiver,
        // not from run.
        if (firstRun) {
            try {
                firstRun = false;
            } catch (Exception e) {
            }
        }
    }

}
