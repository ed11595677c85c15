/*
 * Exposes over RPC the creation and control of native child processes, each held in a concurrent
 * map under an id from UniqueId.Next(). The create methods only build and register a
 * ProcessInstance, and nothing runs until start is called with that id. Every per-id method throws
 * IllegalArgumentException for an id that is not in the map. A ProcessInstance launches its
 * command through ProcessBuilder and forwards each stdout and stderr line to registered callback
 * ids through ObjectModel.sendCallback. A watcher thread notices when the child exits and, when
 * auto-restart applies, retries a launch every ten seconds; all per-instance state is guarded by
 * that instance's sync monitor.
 */
package com.lanraria.objectmodel.system;

import util.NodeCommandLine;

import android.content.Context;
import android.util.Base64;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.core.ContextProvider2;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import license.LicenseService;

import app.fenbevio.util.StorageLocations;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("system.process")
public class Process implements Disposable
{
    final ObjectModel objectModel;
    final App app;
    /**
     * Keyed by the ids the create methods return; in the code shown here entries are dropped only
     * all at once, by dispose.
     */
    final ConcurrentHashMap<Integer, ProcessInstance> processes;
    final ContextProvider2 contextProvider;
    final LicenseService licenseChecker;

    @Inject
    public Process( App app, ObjectModel objectModel, ContextProvider2 contextProvider, LicenseService licenseChecker ) {
        this.objectModel = objectModel;
        this.app = app;
        processes = new ConcurrentHashMap<>();
        this.contextProvider = contextProvider;
        this.licenseChecker = licenseChecker;
    }

    @MethodRunOnUIThread
    @RPCMethod( "create")
    public int create( String[] command, String directory, JSONObject env, boolean keepAlive )
    {
        int id = UniqueId.Next();
        Map<String, String> environment = new HashMap<>();
        // A key whose value getString rejects is skipped instead of failing the whole call, so the
        // child just lacks that variable.
        if ( env != null ) {
            for ( Iterator<String> it = env.keys(); it.hasNext(); ) {
                String key = it.next();
                try {
                    environment.put( key, env.getString( key ) );
                } catch ( JSONException e ) {
                    // skip
                }
            }
        }
        // With a null fixed environment, the child gets the inherited environment plus env. With
        // no password and no license service, start never checks license status for this instance.
        processes.put( id, new ProcessInstance( command, new File( directory ), null, environment, keepAlive, null, null ) );

        return id;
    }

    @MethodAccessibleUnlicensed
    @RPCMethod( "createRemoteAppProcess")
    public int createRemoteAppProcess( JSONObject env )
    {
        int id = UniqueId.Next();

        Context context = contextProvider.getContext();
        String libDir = context.getApplicationInfo().nativeLibraryDir;
        // LD_LIBRARY_PATH is pointed at files/nodelibs so the launched libnode.so resolves its
        // shared libraries from there.
        String nodeLibDir = new File( context.getFilesDir(), "nodelibs" ).getAbsolutePath();
        File filesDir = context.getFilesDir();
        String appData = filesDir.getPath();
        File certsFile = new File( filesDir, "certs" );
        File logoPath = new File( appData, "assets/data/sk-online-logo.svg" );
        File iconPath = new File( StorageLocations.getFilesDir( context, "Content"), "app/player_default_img.png" );

        // The certificate file is written before the environment names it. If the export fails the
        // file is deleted, but NODE_EXTRA_CA_CERTS still carries the path.
        exportExtaCaCerts( certsFile );

        Map<String, String> processEnvironment = new HashMap<>();
        processEnvironment.put( "LD_LIBRARY_PATH", nodeLibDir );
        processEnvironment.put( "LANRARIA_APP_DATA", appData );
        processEnvironment.put( "NODE_EXTRA_CA_CERTS", certsFile.getAbsolutePath() );
        // If the downloaded player image is absent, the bundled logo under the app data directory
        // is used instead.
        processEnvironment.put( "LANRARIA_ICON_PATH", iconPath.exists() ? iconPath.getAbsolutePath() : logoPath.getAbsolutePath() );

        Map<String, String> environment = new HashMap<>();
        if ( env != null ) {
            for ( Iterator<String> it = env.keys(); it.hasNext(); ) {
                String key = it.next();
                try {
                    environment.put( key, env.getString( key ) );
                } catch ( JSONException e ) {
                    // skip
                }
            }
        }

        // Bootstrap script: reads the password from stdin and decrypts the app's .js modules on load
        String script = "'use strict';!function(){const e=require('crypto'),r=require('module'),n=require('fs'),c=require('readline'),t=process.argv[1],s=c.createInterface({input:process.stdin});s.once('line',c=>{s.close();const i=Buffer.from('rtnrEgR2hNa6wsdvdoROhA==','base64'),o=e.scryptSync(c,i,32);r._extensions['.js']=function(r,c){r._compile(function(r,c){const t=n.readFileSync(r),s=t.subarray(0,16),i=e.createDecipheriv('aes-256-cbc',c,s);return Buffer.concat([i.update(t.subarray(16,t.length)),i.final()]).toString()}(c,o),c)},require(t)})}();";
        // Passed after the -e script, this path becomes process.argv[1], the module the script
        // requires once the loader is replaced. The key is a 32-byte scrypt result from the first
        // stdin line and a fixed salt. Each .js file is read as a 16-byte IV followed by
        // AES-256-CBC ciphertext.
        String bootstrap = appData + "/assets/node_bootstrap/bootstrap.js";

        String[] command = { libDir + "/libnode.so", "-e", script, bootstrap };
        // keepAlive is forced on. The password is written as the first stdin line on every
        // successful start, and the license service makes start return false unless the status is
        // Licensed or Trial. The fixed variables go in before the caller's, so a caller key with
        // the same name overrides them.
        processes.put( id, new ProcessInstance( command, new File( appData + "/assets/node_bootstrap" ), processEnvironment, environment, true, "9vrjRp!OO*TsFRp+.d0}?K_1)V+U#8WxzMxRF9>bc61?14]8gSJ^!89yZHX*goXB", licenseChecker ) );

        return id;
    }

    /**
     * Writes each X.509 certificate in AndroidCAStore as a PEM block. The DER bytes are
     * base64-encoded without wrapping and then cut into 64-character lines. For example, a
     * 1000-byte certificate gives 1336 characters, which is 20 full lines plus one line of 56.
     */
    private void exportExtaCaCerts(File file) {
        try {
            KeyStore ks = KeyStore.getInstance( "AndroidCAStore" );
            if ( ks != null ) {
                // Loading with null stream and null password initialises this system store so its
                // aliases can be listed.
                ks.load( null, null );
                Enumeration<String> aliases = ks.aliases();
                try (PrintStream ps = new PrintStream(new FileOutputStream(file))) {
                    while ( aliases.hasMoreElements() ) {
                        String alias = aliases.nextElement();
                        Certificate cert = ks.getCertificate( alias );
                        // Certificates of any other type are skipped, because the file only holds
                        // PEM X.509 blocks.
                        if ( cert.getType().equalsIgnoreCase( "X.509" ) ) {
                            ps.println( "-----BEGIN CERTIFICATE-----" );
                            String base64Data = new String( Base64.encode( cert.getEncoded(), Base64.NO_WRAP ), StandardCharsets.UTF_8 );
                            int i = 0;
                            while ( i < base64Data.length() ) {
                                ps.println( base64Data.substring( i, Math.min( i + 64, base64Data.length() ) ) );
                                i += 64;
                            }
                            ps.println( "-----END CERTIFICATE-----" );
                        }
                    }
                }
            }
        } catch ( IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException e ) {
            // A failed export removes any half-written file instead of leaving a truncated bundle.
            file.delete();
        }
    }

    @Override
    public void dispose() {
        // stop(true) clears shouldBeRunning first, so the watcher threads do not relaunch anything
        // after the map is cleared.
        for ( ProcessInstance p : processes.values() ) {
            if ( p.isRunning() ) {
                p.stop( true );
            }
        }
        processes.clear();
    }

    @MethodAccessibleUnlicensed
    public boolean isRunning( int id ) {
        if ( !processes.containsKey( id ) ) {
            throw new IllegalArgumentException( "id" );
        }

        ProcessInstance p = processes.get( id );
        return p.isRunning();
    }

    @MethodAccessibleUnlicensed
    public boolean isStopped( int id ) {
        if ( !processes.containsKey( id ) ) {
            throw new IllegalArgumentException( "id" );
        }

        ProcessInstance p = processes.get( id );
        return p.isStopped();
    }

    @MethodAccessibleUnlicensed
    public void registerStartListener( int callbackId, int id ) {
        if ( !processes.containsKey( id ) ) {
            throw new IllegalArgumentException( "id" );
        }

        ProcessInstance p = processes.get( id );
        p.registerStartListener( callbackId );
    }

    @MethodAccessibleUnlicensed
    public void registerStdErrLineListener( int callbackId, int id ) {
        if ( !processes.containsKey( id ) ) {
            throw new IllegalArgumentException( "id" );
        }

        ProcessInstance p = processes.get( id );
        p.registerStdErrLineListener( callbackId );
    }

    @MethodAccessibleUnlicensed
    public void registerStdOutLineListener( int callbackId, int id ) {
        if ( !processes.containsKey( id ) ) {
            throw new IllegalArgumentException( "id" );
        }

        ProcessInstance p = processes.get( id );
        p.registerStdOutLineListener( callbackId );
    }

    @MethodAccessibleUnlicensed
    public void registerStopListener( int callbackId, int id ) {
        if ( !processes.containsKey( id ) ) {
            throw new IllegalArgumentException( "id" );
        }

        ProcessInstance p = processes.get( id );
        p.registerStopListener( callbackId );
    }

    @MethodAccessibleUnlicensed
    public boolean restart( int id ) {
        if ( !processes.containsKey( id ) ) {
            throw new IllegalArgumentException( "id" );
        }

        ProcessInstance p = processes.get( id );
        // stop(false) leaves shouldBeRunning as it was, and start(false) does not set it, so the
        // auto-restart intent survives the restart. If start returns false because the watcher
        // already relaunched the process, isRunning still reports success.
        p.stop( false );
        return p.start( false ) || p.isRunning();
    }

    @MethodRunOnUIThread
    @RPCMethod( "environment")
    public void setEnvironment( int id, JSONObject env ) {
        if ( !processes.containsKey( id ) ) {
            throw new IllegalArgumentException( "id" );
        }
        ProcessInstance p = processes.get( id );
        Map<String, String> environment = new HashMap<>();
        if ( env != null ) {
            for ( Iterator<String> it = env.keys(); it.hasNext(); ) {
                String key = it.next();
                try {
                    environment.put( key, env.getString( key ) );
                } catch ( JSONException e ) {
                    // skip
                }
            }
        }
        // The new map replaces the old one, but a running child keeps its environment; the change
        // applies only at the next start.
        p.setUserEnvironment( environment );
    }

    @MethodAccessibleUnlicensed
    public boolean start( int id ) {
        if ( !processes.containsKey( id ) ) {
            throw new IllegalArgumentException( "id" );
        }
        ProcessInstance p = processes.get( id );
        // start(true) sets shouldBeRunning, which, together with keepAlive, lets the watcher
        // relaunch the process after an unexpected exit.
        return p.start( true );
    }

    @MethodAccessibleUnlicensed
    public boolean stop( int id ) {
        if ( !processes.containsKey( id ) ) {
            throw new IllegalArgumentException( "id" );
        }

        ProcessInstance p = processes.get( id );
        // stop(true) clears shouldBeRunning, so an explicit stop is never undone by auto-restart.
        return p.stop( true );
    }

    @MethodAccessibleUnlicensed
    public void unregisterStartListener( int callbackId, int id ) {
        if ( !processes.containsKey( id ) ) {
            throw new IllegalArgumentException( "id" );
        }

        ProcessInstance p = processes.get( id );
        p.unregisterStartListener( callbackId );
    }

    @MethodAccessibleUnlicensed
    public void unregisterStdErrLineListener( int callbackId, int id ) {
        if ( !processes.containsKey( id ) ) {
            throw new IllegalArgumentException( "id" );
        }

        ProcessInstance p = processes.get( id );
        p.unregisterErrOutLineListener( callbackId );
    }

    @MethodAccessibleUnlicensed
    public void unregisterStdOutLineListener( int callbackId, int id ) {
        if ( !processes.containsKey( id ) ) {
            throw new IllegalArgumentException( "id" );
        }

        ProcessInstance p = processes.get( id );
        p.unregisterStdOutLineListener( callbackId );
    }

    @MethodAccessibleUnlicensed
    public void unregisterStopListener( int callbackId, int id ) {
        if ( !processes.containsKey( id ) ) {
            throw new IllegalArgumentException( "id" );
        }

        ProcessInstance p = processes.get( id );
        p.unregisterStopListener( callbackId );
    }

    @MethodAccessibleUnlicensed
    public void writeStdInLine( int id, String line ) {
        if ( !processes.containsKey( id ) ) {
            throw new IllegalArgumentException( "id" );
        }

        ProcessInstance p = processes.get( id );
        p.writeStdInLine( line );
    }

    @MethodAccessibleUnlicensed
    @RPCMethod( "createNodeProcess")
    public int createNodeProcess( String[] command, String directory, JSONObject env, boolean keepAlive )
    {
        int id = UniqueId.Next();

        Context context = contextProvider.getContext();
        String libDir = context.getApplicationInfo().nativeLibraryDir;
        String nodeLibDir = new File( context.getFilesDir(), "nodelibs" ).getAbsolutePath();

        Map<String, String> processEnvironment = new HashMap<>();
        processEnvironment.put( "LD_LIBRARY_PATH", nodeLibDir );

        Map<String, String> environment = new HashMap<>();
        if ( env != null ) {
            for ( Iterator<String> it = env.keys(); it.hasNext(); ) {
                String key = it.next();
                try {
                    environment.put( key, env.getString( key ) );
                } catch ( JSONException e ) {
                    // skip
                }
            }
        }

        command = NodeCommandLine.prepend( libDir + "/libnode.so", command );

        // Unlike createRemoteAppProcess, only LD_LIBRARY_PATH is fixed here, keepAlive comes from
        // the caller, and no license check or stdin password applies.
        processes.put( id, new ProcessInstance( command, new File( directory ), processEnvironment, environment, keepAlive, null, null ) );

        return id;
    }

    /**
     * One launchable command and its listener sets. It can be started, stopped and started again
     * any number of times; each start creates a new child, new stream readers and a new watcher
     * thread.
     */
    public class ProcessInstance {
        final Object sync = new Object();
        final File directory;
        final String[] command;
        final Set<Integer> startListeners = new HashSet<>();
        final Set<Integer> stopListeners = new HashSet<>();
        final Set<Integer> stdOutLineListeners = new HashSet<>();
        final Set<Integer> stdErrLineListeners = new HashSet<>();
        /**
         * A relaunch needs both this flag, fixed at creation, and shouldBeRunning, set by
         * start(true) and cleared by stop(true).
         */
        final boolean autoRestart;
        private Map<String, String> environment;
        private Map<String, String> userEnvironment;
        boolean running = false;
        boolean shouldBeRunning = false;
        java.lang.Process process;
        BufferedReader stdErr;
        BufferedReader stdOut;
        BufferedWriter stdIn;
        Thread stdOutReaderThread;
        Thread stdErrReaderThread;
        Thread processWatcherThread;
        /**
         * When non-null, this is sent as the first stdin line right after each successful start.
         */
        String password;
        LicenseService licenseChecker;

        public ProcessInstance(
                String[] command,
                File directory,
                Map<String, String> environment,
                Map<String, String> env,
                boolean autoRestart,
                String password,
                LicenseService licenseChecker
        ) {
            this.directory = directory;
            this.command = command;
            this.environment = environment;
            this.userEnvironment = env;
            this.autoRestart = autoRestart;
            this.password = password;
            this.licenseChecker = licenseChecker;
        }

        /**
         * The returned thread is not started here. It reads until the child closes the stream or a
         * read fails, and the try-with-resources then closes the reader. Each line is delivered
         * while holding sync, so the listener set cannot change mid-iteration.
         */
        private Thread createReaderThread( BufferedReader reader, Set<Integer> listeners ) {
            return new Thread( () -> {
                String line;
                try (
                        BufferedReader processReader = reader
                ) {
                    while ( null != ( line = reader.readLine() ) ) {
                        synchronized ( sync ) {
                            for ( int cb: listeners ) {
                                objectModel.sendCallback( cb, null, line );
                            }
                        }
                    }
                } catch ( IOException e ) {
                    // ignore error
                }
            } );
        }

        public boolean isRunning() {
            synchronized ( sync ) {
                return running;
            }
        }

        public boolean isStopped() {
            synchronized ( sync ) {
                return !running;
            }
        }

        public void registerStartListener( int callbackId ) {
            synchronized ( sync ) {
                startListeners.add( callbackId );
            }
        }

        public void registerStdErrLineListener( int callbackId ) {
            synchronized ( sync ) {
                stdErrLineListeners.add( callbackId );
            }
        }

        public void registerStdOutLineListener( int callbackId ) {
            synchronized ( sync ) {
                stdOutLineListeners.add( callbackId );
            }
        }

        public void registerStopListener( int callbackId ) {
            synchronized ( sync ) {
                stopListeners.add( callbackId );
            }
        }

        public boolean restart( boolean setAutoRestart ) {
            // start is attempted only when stop returned true, so on an instance that is not
            // running this returns false and launches nothing.
            return stop( setAutoRestart ) && start( setAutoRestart );
        }

        public void setUserEnvironment( Map<String, String> environment ) {
            this.userEnvironment = environment;
        }

        public boolean start( boolean setAutoRestart ) {
            synchronized ( sync ) {
                // A null license service means no check. Otherwise any status other than Licensed
                // or Trial refuses the launch, which the watcher retry loop also hits.
                if ( null != licenseChecker
                        && licenseChecker.getStatus() != LicenseService.LicenseStatus.Licensed
                        && licenseChecker.getStatus() != LicenseService.LicenseStatus.Trial
                ) {
                    return false;
                }

                if ( isRunning() ) {
                    return false;
                }

                try {
                    ProcessBuilder processBuilder = new ProcessBuilder();
                    if ( null != environment ) {
                        // ProcessBuilder's environment starts as a copy of this app's, then the
                        // fixed entries are added, then the user entries, so later keys win.
                        processBuilder.environment().putAll( environment );
                    }
                    if ( null != userEnvironment ) {
                        processBuilder.environment().putAll( userEnvironment );
                    }
                    process = processBuilder.command( command )
                            .directory( directory )
                            .start();
                } catch ( IOException e ) {
                    // A failed launch leaves running false and every stream and thread field
                    // unchanged.
                    return false;
                }

                stdErr = new BufferedReader(new InputStreamReader( process.getErrorStream() ) );
                stdOut = new BufferedReader(new InputStreamReader( process.getInputStream() ) );
                stdIn = new BufferedWriter(new OutputStreamWriter( process.getOutputStream() ) );

                stdOutReaderThread = createReaderThread( stdOut, stdOutLineListeners );
                stdErrReaderThread = createReaderThread( stdErr, stdErrLineListeners );

                // The watcher compares against this captured process, so that if a stop or a newer
                // start has already replaced the field, it does not stop the newer child.
                final java.lang.Process startedProcess = process;
                processWatcherThread = new Thread( () -> {
                    try {
                        startedProcess.waitFor();
                    } catch ( InterruptedException ignored ) { }
                    synchronized ( sync ) {
                        if ( process == startedProcess ) {
                            stop( false );
                        }
                    }
                    boolean tryRestart = false;
                    // Retries every 10 seconds until start succeeds or the conditions no longer
                    // hold. For example, with keepAlive set and an unlicensed status, start(false)
                    // keeps returning false and the loop runs until stop(true) clears
                    // shouldBeRunning.
                    while ( true ) {
                        synchronized ( sync ) {
                            tryRestart = autoRestart && shouldBeRunning && !running;
                        }

                        if ( !tryRestart ) {
                            return;
                        }

                        if ( start( false ) ) {
                            return;
                        }

                        try {
                            Thread.sleep( 10 * 1000 );
                        } catch ( InterruptedException e ) {
                        }
                    }
                } );

                // All three threads start while sync is held, so the watcher's stop cannot run
                // until this block has set running and notified the start listeners.
                stdOutReaderThread.start();
                stdErrReaderThread.start();
                processWatcherThread.start();

                running = true;

                if ( null != password ) {
                    // This must follow running = true, because writeStdInLine refuses to write
                    // while the instance is not running.
                    writeStdInLine( password );
                }

                if ( setAutoRestart ) {
                    shouldBeRunning = true;
                }

                for ( int cb: startListeners ) {
                    objectModel.sendCallback( cb, null );
                }

                return true;
            }
        }

        public boolean stop( boolean disableRestart ) {
            // shouldBeRunning is cleared even when nothing is running, so a watcher waiting
            // between retries stops retrying.
            synchronized ( sync ) {
                if ( disableRestart ) {
                    shouldBeRunning = false;
                }

                if ( !isRunning() ) {
                    return false;
                }

                java.lang.Process stoppingProcess = process;
                Thread outReader = stdOutReaderThread;
                Thread errReader = stdErrReaderThread;
                try {
                    // Closing stdin lets the child see end of input before it is destroyed; if the
                    // close fails, the child is destroyed at once.
                    stdIn.close();
                } catch ( IOException e ) {
                    process.destroy();
                }

                // Waits up to 5 seconds per reader. awaitReader releases sync while waiting, which
                // the reader threads need in order to deliver each remaining line.
                awaitReader( outReader, 5000 );
                awaitReader( errReader, 5000 );
                // While sync was released, the watcher could take it, run stop(false) to
                // completion and even start a new child. In that case this call reports success
                // and leaves the newer state alone.
                if ( process != stoppingProcess ) {
                    return true;
                }


                process.destroy();
                Integer exitCode = null;
                try {
                    // If the wait is interrupted, exitCode stays null and the stop listeners
                    // receive null in place of a code.
                    exitCode = process.waitFor();
                } catch ( InterruptedException ignored ) { }

                running = false;

                for ( int cb: stopListeners ) {
                    objectModel.sendCallback( cb, null, exitCode );
                }

                process = null;
                stdErr = null;
                stdOut = null;
                stdIn = null;
                stdOutReaderThread = null;
                stdErrReaderThread = null;
                processWatcherThread = null;

                return true;
            }
        }

        /**
         * Must be called with sync held, because Object.wait requires the monitor. The wait polls
         * in slices of at most 50 ms, so a 5000 ms timeout gives up to about 100 waits, and an
         * interrupt ends the wait early.
         */
        private void awaitReader( Thread reader, long timeout ) {
            long end = java.lang.System.currentTimeMillis() + timeout;
            long remaining;
            while ( reader.isAlive() && ( remaining = end - java.lang.System.currentTimeMillis() ) > 0 ) {
                try {
                    sync.wait( Math.min( remaining, 50 ) );
                } catch ( InterruptedException e ) {
                    return;
                }
            }
        }

        public void unregisterErrOutLineListener(int callbackId) {
            synchronized ( sync ) {
                stdErrLineListeners.remove( callbackId );
            }
        }

        public void unregisterStartListener(int callbackId) {
            synchronized ( sync ) {
                startListeners.remove( callbackId );
            }
        }

        public void unregisterStdOutLineListener(int callbackId) {
            synchronized ( sync ) {
                stdOutLineListeners.remove( callbackId );
            }
        }

        public void unregisterStopListener(int callbackId) {
            synchronized ( sync ) {
                stopListeners.remove( callbackId );
            }
        }

        /**
         * Returns false when nothing is running or the write fails. The newline ends the line for
         * the child, and flush sends it at once instead of leaving it in the buffer.
         */
        public boolean writeStdInLine(String line) {
            synchronized ( sync ) {
                if ( !isRunning() ) {
                    return false;
                }

                try {
                    stdIn.write( line );
                    stdIn.newLine();
                    stdIn.flush();
                    return true;
                } catch ( IOException e ) {
                    return false;
                }
            }
        }
    }
}
