/*
 * Launches and supervises Node.js child processes for RPC callers. create builds a ServiceInstance
 * under a fresh id from UniqueId.Next, and every method that takes a service id looks it up,
 * throws IllegalArgumentException for an unknown one and delegates. Each instance runs the bundled
 * node binary with a bootstrap script, pumps stdout and stderr lines to registered callback ids on
 * two reader threads, and starts a watcher thread that notices exit and, when autoRestart is set
 * and a manual start is still in force, keeps trying to start again. All per-instance state is
 * guarded by that instance's sync object.
 */
package com.lanraria.objectmodel.services;

import android.util.Log;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.core.ContextProvider2;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.fenbevio.ConnectionInfo;
import com.lanraria.fenbevio.Registration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RPCInterface("services.node")
public class Node implements Disposable {

    /**
     * Holds one supervised process with its streams, threads and listener sets; running says a
     * process is live, while shouldBeRunning records that the last manual call was a start, which
     * the watcher checks before restarting.
     */
    public class ServiceInstance {
        /**
         * Single monitor for every mutable field below; the reader threads and the watcher take it
         * too, and awaitReader waits on it.
         */
        final Object sync = new Object();
        final String appName;
        final String serviceName;
        final String sourceLocation;
        final boolean autoRestart;
        final String[] args;
        final File nodeExecutable;
        final File bootstrapScript;
        final File workingDirectory;
        final Set<Integer> startListeners = new HashSet<>();
        final Set<Integer> stopListeners = new HashSet<>();
        final Set<Integer> stdOutLineListeners = new HashSet<>();
        final Set<Integer> stdErrLineListeners = new HashSet<>();
        BufferedReader stdOut;
        BufferedReader stdErr;
        Process process;
        BufferedWriter stdIn;
        Thread stdOutReaderThread;
        Thread stdErrReaderThread;
        Thread processWatcherThread;
        boolean running = false;
        boolean shouldBeRunning = false;

        public ServiceInstance(String appName, String serviceName, String sourceLocation, boolean autoRestart,
                               String[] args) {
            this.appName = appName;
            this.serviceName = serviceName;
            this.sourceLocation = sourceLocation;
            this.autoRestart = autoRestart;
            // Keeps slot 0 free and copies the caller's args from index 1, e.g. {"--port","80"}
            // becomes {null,"--port","80"}; start copies from index 1 again, so only the caller's
            // args reach the command line.
            this.args = new String[args.length + 1];
            System.arraycopy(args, 0, this.args, 1, args.length);
            File filesDir = contextProvider.getContext().getFilesDir();
            // The binary is looked up in lib under the parent of the files directory, while the
            // script and the process's working directory live under files/assets/node_bootstrap.
            nodeExecutable = new File(filesDir.getParent(),"lib/libnode.so");
            workingDirectory = new File(filesDir, "assets/node_bootstrap");
            bootstrapScript = new File(filesDir, "assets/node_bootstrap/bootstrap.js");
        }

        /**
         * Each thread reads lines until end of stream, handing every line to each listener id
         * while holding sync, then closes the reader; an IOException ends the loop quietly.
         */
        private Thread createReaderThread(BufferedReader reader, Set<Integer> listeners) {
            return new Thread( () -> {
                try (reader) {
                    while (true) {
                        var line = reader.readLine();
                        Log.w("lanraRia", "nodejs ouput: " + line);
                        if (line == null) break;
                        synchronized (sync) {
                            for (var listenerId : listeners) {
                                objectModel.sendCallback(listenerId, null, line);
                            }
                        }
                    }
                } catch (IOException ignore) {
                }
            });
        }

        public boolean isRunning() {
            synchronized (sync) {
                return running;
            }
        }

        public boolean isStopped() {
            synchronized (sync) {
                return !running;
            }
        }

        public void registerStartListener(int listener) {
            synchronized (sync) {
                startListeners.add(listener);
            }
        }

        public void registerStdErrLineListener(int listener) {
            synchronized (sync) {
                stdErrLineListeners.add(listener);
            }
        }

        public void registerStdOutLineListener(int listener) {
            synchronized (sync) {
                (stdOutLineListeners).add(listener);
            }
        }

        public void registerStopListener(int listener) {
            synchronized (sync) {
                stopListeners.add(listener);
            }
        }

        /**
         * Restarts only a running process: when stop returns false because nothing is running, the
         * && skips start and the result is false.
         */
        public boolean restart(boolean manual) {
            return stop(manual) && start(manual);
        }

        /**
         * Returns false when already running, when the working directory cannot be created, or
         * when the process fails to launch; on success the streams, readers and watcher are set up
         * before running turns true, and start listeners are called with no payload.
         */
        public boolean start(boolean manual) {
            synchronized (sync) {
                if (running) return false;
                if (!workingDirectory.isDirectory() && !workingDirectory.mkdirs()) return false;
                try {
                    // The registration guid and token are read on each start, so a restart uses
                    // the current values; without connection info both are passed as empty
                    // strings.
                    var connectionInfo = registration.getConnectionInfo();
                    var command = new ArrayList<>(Arrays.asList(
                                    this.nodeExecutable.getAbsolutePath(),
                                    this.bootstrapScript.getAbsolutePath(),
                                    sourceLocation,
                                    connectionInfo != null ? connectionInfo.guid : "",
                                    connectionInfo != null ? connectionInfo.token : ""));
                    // Full command: node binary, bootstrap script, source location, guid, token,
                    // then the caller's args.
                    command.addAll(Arrays.asList(this.args).subList(1, this.args.length));
                    process = new ProcessBuilder()
                            .command(command)
                            .directory(workingDirectory)
                            .start();
                } catch (IOException e) {
                    return false;
                }

                stdErr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
                stdIn = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

                stdOutReaderThread = createReaderThread(stdOut, stdOutLineListeners);
                stdErrReaderThread = createReaderThread(stdErr, stdErrLineListeners);
                // Waits for the process to exit and keeps retrying to restart it while it should be running
                final Process watched = process;
                processWatcherThread = new Thread(() -> {
                    try {
                        watched.waitFor();
                    } catch (InterruptedException ignore) {
                    }
                    synchronized (sync) {
                        // If a stop or a new start has already replaced this process, the watcher
                        // does nothing more.
                        if (process != watched) return;
                        // stop(false) tidies up after the exit without clearing shouldBeRunning,
                        // so the restart check below can still see a manual start.
                        stop(false);
                    }
                    boolean shouldRestart;
                    do {
                        synchronized (sync) {
                            shouldRestart = autoRestart && shouldBeRunning && !running;
                        }
                        // A successful start ends this loop, since the new process has its own
                        // watcher; a failed one sleeps 10 seconds and checks again, and the loop
                        // also ends once a manual stop clears shouldBeRunning.
                        if (shouldRestart && !start(false)) {
                            try {
                                //noinspection BusyWait
                                Thread.sleep(10000);
                            } catch (InterruptedException ignore) {
                            }
                        } else break;
                    } while (shouldRestart);
                });
                stdOutReaderThread.start();
                stdErrReaderThread.start();
                processWatcherThread.start();
                // running is set only after all three threads have started; a manual start also
                // records intent so the watcher may restart later, while an automatic restart
                // leaves shouldBeRunning as it was.
                running = true;
                if (manual) shouldBeRunning = true;
                for (var listener : startListeners) {
                    objectModel.sendCallback(listener, null);
                }
            }

            return true;
        }

        public boolean stop(boolean manual) {
            synchronized (sync) {
                // Cleared before the running check, so a manual stop after a crash still prevents
                // further automatic restarts.
                if (manual) shouldBeRunning = false;
                if (!running) return false;
                Process stoppingProcess = this.process;
                Thread outReader = this.stdOutReaderThread;
                Thread errReader = this.stdErrReaderThread;
                try {
                    // Closing stdin sends end of input to the child; only if that fails is the
                    // process destroyed at once.
                    this.stdIn.close();
                } catch (IOException e) {
                    this.process.destroy();
                }
                // Waits without holding the lock, since the readers take it to hand on each line.
                awaitReader(outReader, 5000);
                awaitReader(errReader, 5000);
                // awaitReader gives up the lock while waiting, so another stop or start may have
                // run meanwhile; if the process changed, another stop already did the cleanup.
                if (this.process != stoppingProcess) return true;
                this.process.destroy();

                // Stays null when the wait is interrupted, and stop listeners then receive null as
                // the exit code.
                Integer exitCode = null;
                try {
                    exitCode = process.waitFor();
                } catch (InterruptedException ignore) {
                }

                // After listeners are told, every process-related field is reset so a later start
                // begins from scratch.
                running = false;
                for (var listener : stopListeners) {
                    objectModel.sendCallback(listener, null, exitCode);
                }
                process = null;
                stdOut = stdErr = null;
                stdIn = null;
                stdOutReaderThread = stdErrReaderThread = null;
                processWatcherThread = null;
                return true;
            }
        }

        /**
         * Polls in steps of at most 50 ms until the thread ends or timeout ms pass, e.g. 5000
         * gives the reader up to five seconds; sync.wait releases the monitor meanwhile, and an
         * interrupt ends the wait early. The caller must hold sync, as Object.wait requires.
         */
        private void awaitReader(Thread reader, long timeout) {
            long end = System.currentTimeMillis() + timeout;
            long remaining;
            while (reader.isAlive() && (remaining = end - System.currentTimeMillis()) > 0) {
                try {
                    sync.wait(Math.min(remaining, 50));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public void unregisterErrOutLineListener(int listener) {
            synchronized (sync) {
                stdErrLineListeners.remove(listener);
            }
        }

        public void unregisterStartListener(int listener) {
            synchronized (sync) {
                startListeners.remove(listener);
            }
        }

        public void unregisterStdOutLineListener(int listener) {
            synchronized (sync) {
                stdOutLineListeners.remove(listener);
            }
        }

        public void unregisterStopListener(int listener) {
            synchronized (sync) {
                stopListeners.remove(listener);
            }
        }

        /**
         * Returns false when nothing runs or the write fails; each line gets a newline and is
         * flushed at once so the child sees it immediately.
         */
        public boolean writeStdInLine(String line) {
            synchronized (sync) {
                if (!running) return false;
                try {
                    stdIn.write(line);
                    stdIn.newLine();
                    stdIn.flush();
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        }
    }

    final App app;

    final Registration registration;

    final ContextProvider2 contextProvider;

    final ObjectModel objectModel;

    /**
     * Service instances keyed by the id handed out by create; a concurrent map, as ids are added
     * and looked up from separate calls.
     */
    final ConcurrentHashMap<Integer, ServiceInstance> services;

    @Inject
    public Node(App app, Registration registration, ObjectModel objectModel, ContextProvider2 contextProvider) {
        this.objectModel = objectModel;
        this.app = app;
        services = new ConcurrentHashMap<>();
        this.contextProvider = contextProvider;
        this.registration = registration;
    }

    @MethodRunOnUIThread
    @RPCMethod("create")
    public int create(String appName, String serviceName, String sourceLocation, boolean autoRestart, String[] args) {
        // Only builds the instance; no process is launched until start is called with the returned
        // id.
        int id = UniqueId.Next();
        services.put(id, new ServiceInstance(appName, serviceName, sourceLocation, autoRestart, args));
        return id;
    }

    @Override
    public void dispose() {
        // Stops each running service with manual set, which also clears shouldBeRunning so no
        // watcher restarts it, then forgets all ids.
        for (var service : services.values()) {
            if (service.isRunning()) {
                service.stop(true);
            }
        }
        services.clear();
    }

    /**
     * Like every id-based method below, an unknown id raises IllegalArgumentException instead of
     * returning a default.
     */
    public boolean isRunning(int serviceInstance) {
        if (!services.containsKey(serviceInstance)) {
            throw new IllegalArgumentException("id");
        }
        return services.get(serviceInstance).isRunning();
    }

    public boolean isStopped(int serviceInstance) {
        if (!services.containsKey(serviceInstance)) {
            throw new IllegalArgumentException("id");
        }
        return services.get(serviceInstance).isStopped();
    }

    public void registerStartListener(int listener, int serviceInstance) {
        if (!services.containsKey(serviceInstance)) {
            throw new IllegalArgumentException("id");
        }
        services.get(serviceInstance).registerStartListener(listener);
    }

    public void registerStdErrLineListener(int listener, int serviceInstance) {
        if (!services.containsKey(serviceInstance)) {
            throw new IllegalArgumentException("id");
        }
        services.get(serviceInstance).registerStdErrLineListener(listener);
    }

    public void registerStdOutLineListener(int listener, int serviceInstance) {
        if (!services.containsKey(serviceInstance)) {
            throw new IllegalArgumentException("id");
        }
        services.get(serviceInstance).registerStdOutLineListener(listener);
    }

    public void registerStopListener(int listener, int serviceInstance) {
        if (!services.containsKey(serviceInstance)) {
            throw new IllegalArgumentException("id");
        }
        services.get(serviceInstance).registerStopListener(listener);
    }

    public boolean restart(int serviceInstance) {
        if (!services.containsKey(serviceInstance)) {
            throw new IllegalArgumentException("id");
        }
        // Passes manual as true, so a successful restart also marks the service as meant to be
        // running.
        return services.get(serviceInstance).restart(true);
    }

    public boolean start(int serviceInstance) {
        if (!services.containsKey(serviceInstance)) {
            throw new IllegalArgumentException("id");
        }
        return services.get(serviceInstance).start(true);
    }

    public boolean stop(int serviceInstance) {
        if (!services.containsKey(serviceInstance)) {
            throw new IllegalArgumentException("id");
        }
        // A manual stop, which cancels automatic restarts even when the process is already down.
        return services.get(serviceInstance).stop(true);
    }

    public void unregisterStartListener(int listener, int serviceInstance) {
        if (!services.containsKey(serviceInstance)) {
            throw new IllegalArgumentException("id");
        }
        services.get(serviceInstance).unregisterStartListener(listener);
    }

    public void unregisterStdErrLineListener(int listener, int serviceInstance) {
        if (!services.containsKey(serviceInstance)) {
            throw new IllegalArgumentException("id");
        }
        services.get(serviceInstance).unregisterErrOutLineListener(listener);
    }

    public void unregisterStdOutLineListener(int listener, int serviceInstance) {
        if (!services.containsKey(serviceInstance)) {
            throw new IllegalArgumentException("id");
        }
        services.get(serviceInstance).unregisterStdOutLineListener(listener);
    }

    public void unregisterStopListener(int listener, int serviceInstance) {
        if (!services.containsKey(serviceInstance)) {
            throw new IllegalArgumentException("id");
        }
        services.get(serviceInstance).unregisterStopListener(listener);
    }

    public void writeStdInLine(int serviceInstance, String line) {
        if (!services.containsKey(serviceInstance)) {
            throw new IllegalArgumentException("id");
        }
        services.get(serviceInstance).writeStdInLine(line);
    }
}
