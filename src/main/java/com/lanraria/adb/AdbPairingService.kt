package com.lanraria.adb

import adb.AdbKeyStore
import adb.PairingRejectedException
import adb.PrefsStore
import adb.ServiceDiscovery
import adb.ShellFailedException
import adb.ShellSession
import android.annotation.TargetApi
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemProperties
import android.util.Log
import com.lanraria.R
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.net.ConnectException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@TargetApi(Build.VERSION_CODES.R)
internal class AdbPairingService : LifecycleService() {

    companion object {
        private const val TAG = "AdbPairingService"
        private const val REQUEST_PAIRING = 1
        private const val NOTIFICATION_ID = 1
        private const val NOTIFICATION_CHANNEL = "adb_pairing"
        /**
         * This key holds both the RemoteInput text and the port extra.
         */
        private const val KEY_PAIRING = "paring_code"

        private const val ACTION_START = "start"
        private const val ACTION_REPLY = "reply"
        private const val ACTION_STOP = "stop"

        fun startIntent(context: Context) = Intent(context, AdbPairingService::class.java).setAction(ACTION_START)

        private fun stopIntent(context: Context) = Intent(context, AdbPairingService::class.java).setAction(ACTION_STOP)

        private fun replyIntent(context: Context, code: Int) = Intent(context, AdbPairingService::class.java)
            .setAction(ACTION_REPLY)
            .putExtra(KEY_PAIRING, code)
    }

    private var running = false

    private var adbPort = -1

    private var pairingServer: ServiceDiscovery? = null
    private var connectServer: ServiceDiscovery? = null

    private val handler = Handler(Looper.getMainLooper())

    private val pairingPortData = MutableLiveData<Int>()
    private val connectPortData = MutableLiveData<Int>()

    private val pairingPortObserver = Observer<Int> { onPairingPortChanged(it) }
    private val connectPortObserver = Observer<Int> { onConnectPortChanged(it) }

    /**
     * These are built lazily because they need resources, which are not ready while property
     * initializers run in the constructor.
     */
    private val stopAction by lazy { buildStopAction() }
    private val startAction by lazy { buildStartAction() }
    private val inputAction by lazy { buildInputAction() }
    private val waitingNotification by lazy { buildWaitingNotification() }
    private val idleNotification by lazy { buildIdleNotification() }

    override fun onCreate() {
        super.onCreate()
        // -1 means no ADB TCP port is known. Connect-service discovery can set it later.
        adbPort = SystemProperties.getInt("service.adb.tcp.port", -1)
        if (adbPort == -1) {
            adbPort = SystemProperties.getInt("persist.adb.tcp.port", -1)
        }
        val nm = getSystemService(NotificationManager::class.java)!!
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL,
            getString(R.string.channel_adb_pairing),
            NotificationManager.IMPORTANCE_HIGH,
        )
        with(channel) {
            // The channel is high importance so the pairing prompt stands out, but it is silent
            // and has no badge.
            setSound(null, null)
            setShowBadge(false)
            setAllowBubbles(false)
        }
        nm.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopServices()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a restart, or one without an action, stops the service from being
        // restarted again.
        @Suppress("NAME_SHADOWING") val intent = intent?.takeIf { it.action != null } ?: return Service.START_NOT_STICKY

        val notification = when (intent.action) {
            ACTION_START -> startAndGetWaitingNotification()
            ACTION_REPLY -> {
                // The same key holds two values in separate places: the typed text in the
                // RemoteInput results, and the port as an Int extra. With no text the code is
                // empty.
                val code = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_PAIRING) ?: ""
                val port = intent.getIntExtra(KEY_PAIRING, -1)
                // A port of -1 means the reply came from the action before any pairing port was
                // seen, so discovery is restarted and the user waits again.
                if (port != -1) {
                    pairWithCode(code.toString(), port)
                } else {
                    startAndGetWaitingNotification()
                }
            }
            ACTION_STOP -> {
                stopForeground(STOP_FOREGROUND_REMOVE)
                // onDestroy then stops the discoveries and observers.
                stopSelf()
                null
            }
            else -> {
                return Service.START_NOT_STICKY
            }
        }

        notification?.let {
            try {
                startForeground(NOTIFICATION_ID, it)
            } catch (e: Throwable) {
                Log.e(TAG, "startForeground failed", e)
                // On S and later a start from the background can be refused. Posting the same
                // notification still lets the user see it and act on it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    e is ForegroundServiceStartNotAllowedException
                ) {
                    getSystemService(NotificationManager::class.java)!!
                        .notify(NOTIFICATION_ID, it)
                }
            }
        }
        // If the process is killed, the last intent is delivered again, so a reply may run
        // pairWithCode a second time.
        return Service.START_REDELIVER_INTENT
    }

    private fun buildInputAction(): Notification.Action {
        val remoteInput = RemoteInput.Builder(KEY_PAIRING).run {
            setLabel(getString(R.string.configure_pairing_code))
            build()
        }
        val replyPendingIntent = PendingIntent
            .getForegroundService(
                this, REQUEST_PAIRING, replyIntent(this, -1),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // S and later require an explicit mutability flag, and it must be mutable so
                    // RemoteInput can add the typed code to the delivered intent.
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                },
            )
        return Notification.Action
            .Builder(null, getString(R.string.input_pairing_code), replyPendingIntent)
            .addRemoteInput(remoteInput)
            .build()
    }

    /**
     * Because the request code and target match and FLAG_UPDATE_CURRENT is set, this swaps in the
     * new extras for the PendingIntent the cached inputAction already holds, so no new action
     * object is needed.
     */
    private fun buildReplyAction(port: Int): Notification.Action {
        // built first: building it sets the shared PendingIntent's port to -1
        val action = inputAction
        // Updates the extras of the shared reply PendingIntent so the input action carries the port
        val replyPendingIntent = PendingIntent.getForegroundService(
            this, REQUEST_PAIRING, replyIntent(this, port),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return action
    }

    private fun buildStartAction(): Notification.Action {
        val startPendingIntent = PendingIntent.getService(
            this, 3, startIntent(this),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0,
        )
        return Notification.Action
            .Builder(null, getString(R.string.restart_pairing), startPendingIntent)
            .build()
    }

    private fun buildStopAction(): Notification.Action {
        val stopPendingIntent = PendingIntent.getService(
            this, 2, stopIntent(this),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0,
        )
        return Notification.Action
            .Builder(null, getString(R.string.stop_pairing), stopPendingIntent)
            .build()
    }

    private fun buildIdleNotification(): Notification {
        val builder = Notification.Builder(this, NOTIFICATION_CHANNEL)
        return with(builder) {
            setColor(getColor(R.color.colorAccent))
            setContentTitle(getString(R.string.wireless_debugging_paused))
            setSmallIcon(android.R.drawable.presence_online)
            build()
        }
    }

    private fun buildWaitingNotification(): Notification {
        val builder = Notification.Builder(this, NOTIFICATION_CHANNEL)
        return with(builder) {
            setColor(getColor(R.color.colorAccent))
            setSmallIcon(android.R.drawable.presence_online)
            setContentTitle(getString(R.string.waiting_for_input))
            addAction(stopAction)
            build()
        }
    }

    private fun buildPairingNotification(port: Int): Notification {
        val builder = Notification.Builder(this, NOTIFICATION_CHANNEL)
        return with(builder) {
            setColor(getColor(R.color.colorAccent))
            setContentTitle(getString(R.string.pairing_service_found))
            setSmallIcon(android.R.drawable.presence_online)
            addAction(buildReplyAction(port))
            build()
        }
    }

    private fun pairWithCode(code: String, port: Int): Notification? {
        GlobalScope.launch {
            val store = runCatching {
                val prefs = PrefsStore(getSharedPreferences("adb", Context.MODE_PRIVATE))
                AdbKeyStore(prefs, "lanraria")
            }.getOrElse { exception ->
                exception.printStackTrace()
                // A key store failure is only printed, so no result notification is posted and the
                // idle one stays.
                return@launch
            }

            val result = runCatching {
                AdbPairingClient("127.0.0.1", port, code, store).pair()
            }
            result.onFailure { reportResult(success = false, error = it) }

            if (result.isSuccess) {
                // Pairing worked but no ADB port is known from properties or discovery, so this is
                // reported as a failure with no error and therefore no content text.
                if (adbPort == -1) {
                    reportResult(success = false, error = null)
                    return@launch
                }

                val shell = ShellSession("127.0.0.1", adbPort, store)
                val errors = mutableListOf<String>()

                val sh = runCatching {
                    shell.open()
                    shell.exec("cmd appops set com.lanraria.online PROJECT_MEDIA allow") {
                        Log.i(TAG, "Shell command project-media: ${String(it, Charsets.UTF_8)}")
                    }
                    shell.exec("pm grant com.lanraria.online android.permission.WRITE_SECURE_SETTINGS") {
                        Log.i(TAG, "Shell command secure-settings: ${String(it, Charsets.UTF_8)}")
                    }
                    shell.exec("pm grant com.lanraria.online android.permission.ACCESS_FINE_LOCATION") {
                        Log.i(TAG, "Shell command access-fine-location: ${String(it, Charsets.UTF_8)}")
                    }
                    shell.exec("pm grant com.lanraria.online android.permission.ACCESS_COARSE_LOCATION") {
                        Log.i(TAG, "Shell command access-coarse-location: ${String(it, Charsets.UTF_8)}")
                    }
                    shell.exec("pm grant com.lanraria.online android.permission.WRITE_EXTERNAL_STORAGE") {
                        Log.i(TAG, "Shell command write-external-storage: ${String(it, Charsets.UTF_8)}")
                    }
                    shell.exec("pm grant com.lanraria.online android.permission.CAMERA") {
                        Log.i(TAG, "Shell command camera: ${String(it, Charsets.UTF_8)}")
                    }
                    shell.exec("pm grant com.lanraria.online android.permission.RECORD_AUDIO") {
                        Log.i(TAG, "Shell command record-audio: ${String(it, Charsets.UTF_8)}")
                    }
                    shell.exec("cmd appops set com.lanraria.online GET_USAGE_STATS allow") {
                        Log.i(TAG, "Shell command get-usage-stats: ${String(it, Charsets.UTF_8)}")
                    }
                    shell.exec("cmd appops set com.lanraria.online WRITE_SETTINGS allow") {
                        Log.i(TAG, "Shell command write-settings: ${String(it, Charsets.UTF_8)}")
                    }
                    shell.exec("cmd appops set com.lanraria.online SYSTEM_ALERT_WINDOW allow") {
                        Log.i(TAG, "Shell command system-alert-window: ${String(it, Charsets.UTF_8)}")
                    }
                    shell.exec("dumpsys deviceidle whitelist +com.lanraria.online") {
                        Log.i(TAG, "Shell command ignore-battery-optimizations: ${String(it, Charsets.UTF_8)}")
                    }
                    // "\\\$" puts a literal backslash-dollar into the command, so the device shell
                    // does not expand the inner class name as a variable.
                    shell.exec("dpm set-device-owner com.lanraria.online/com.lanraria.core.LanraRiaApplication\\\$DeviceAdminReceiver") {
                        val errMessage = String(it, Charsets.UTF_8)
                        Log.i(TAG, "Shell command set-device-owner: $errMessage")
                        // Only this command's output is checked. The other commands' output is
                        // only logged, so a failed grant does not fail the run.
                        if (!errMessage.startsWith("Success:")) {
                            errors += errMessage
                        }
                    }
                    shell.close()

                    // Throwing here, after close, sends device-owner errors through sh.onFailure,
                    // which shows them as start_failure_message.
                    if (errors.isNotEmpty()) {
                        throw ShellFailedException(errors.joinToString("\n"))
                    }
                }

                sh.onFailure {
                    Log.e(TAG, "Adb connection failed", it)
                    reportResult(success = false, error = it)
                }

                if (sh.isSuccess) {
                    Log.i(TAG, "Adb connected:")
                    reportResult(success = true, error = null)
                }
            }
        }

        // This returns at once while pairing runs in the background, so the idle notification
        // shows until reportResult replaces it.
        return idleNotification
    }

    private fun startAndGetWaitingNotification(): Notification? {
        startServices()
        return waitingNotification
    }

    private fun startServices() {
        // The running flag makes start and stop idempotent, so repeated ACTION_START does not
        // create a second pair of discoveries or observers.
        if (running) return
        running = true

        pairingServer = ServiceDiscovery(this, "_adb-tls-pairing._tcp", pairingPortData).also { it.start() }
        connectServer = ServiceDiscovery(this, "_adb-tls-connect._tcp", connectPortData).also { it.start() }

        // LiveData.observeForever and removeObserver must run on the main thread, so calls from
        // other threads are posted to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            pairingPortData.observeForever(pairingPortObserver)
            connectPortData.observeForever(connectPortObserver)
        } else {
            handler.post { pairingPortData.observeForever(pairingPortObserver) }
            handler.post { connectPortData.observeForever(connectPortObserver) }
        }
    }

    private fun stopServices() {
        if (!running) return
        running = false

        pairingServer?.stop()
        connectServer?.stop()

        if (Looper.myLooper() == Looper.getMainLooper()) {
            pairingPortData.removeObserver(pairingPortObserver)
            connectPortData.removeObserver(connectPortObserver)
        } else {
            handler.post { pairingPortData.removeObserver(pairingPortObserver) }
            handler.post { connectPortData.removeObserver(connectPortObserver) }
        }
    }

    /**
     * This uses the foreground notification's ID, so it replaces the waiting notification with one
     * that has the reply action.
     */
    private fun onPairingPortChanged(port: Int) {
        Log.i(TAG, "Pairing service port: $port")
        val notification = buildPairingNotification(port)
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.notify(NOTIFICATION_ID, notification)
    }

    private fun onConnectPortChanged(port: Int) {
        // Values outside the TCP port range 1–65535 are ignored, so adbPort keeps its last valid
        // value.
        if (port > 65535 || port < 1) return
        Log.i(TAG, "Adb service port: $port")
        adbPort = port
    }

    private fun reportResult(success: Boolean, error: Throwable?) {
        // The foreground notification is removed first. The result is then posted under the same
        // ID as a plain notification that the user can dismiss.
        stopForeground(STOP_FOREGROUND_REMOVE)

        val title: String
        val content: String?

        if (success) {
            Log.i(TAG, "Pair succeed")
            title = getString(R.string.pair_succeed)
            content = getString(R.string.pair_succeed_message)
            // Only success stops discovery. After a failure, a new pairing port still brings up a
            // fresh prompt for a retry.
            stopServices()
        } else {
            title = getString(R.string.pair_failed)
            content = when (error) {
                is ShellFailedException -> getString(R.string.start_failure_message)
                is ConnectException -> getString(R.string.pair_failed_message)
                is PairingRejectedException -> getString(R.string.pairing_code_rejected)
                else -> error?.let { Log.getStackTraceString(it) }
            }
            error?.let { Log.w(TAG, "Pair failed", it) } ?: Log.w(TAG, "Pair failed")
        }

        // Send to notification
        val nm = getSystemService(NotificationManager::class.java)!!
        val builder = Notification.Builder(this, NOTIFICATION_CHANNEL)
        val notification = with(builder) {
            setColor(getColor(R.color.colorAccent))
            setSmallIcon(android.R.drawable.presence_online)
            setContentTitle(title)
            setContentText(content)
            build()
        }
        nm.notify(NOTIFICATION_ID, notification)
    }
}
