/*
 * Runs a background loop that keeps locally staged product updates in step with a management
 * server. It downloads each product's files, installs them through a root shell or a broadcast,
 * and reports every state change back as status records. onStartCommand builds a ServerClient from
 * intent extras and launches one coroutine. That coroutine first takes a file lock, then repeats:
 * flush queued statuses, resync the product list on a ten-minute schedule, sleep until the next
 * due action, then download or install each due product. Product state lives in a ProductStore and
 * is re-saved after each change, while status records are written to a StatusUpdateStore before
 * each send so unsent ones carry over to the next pass.
 */
package com.lanraria.online.shared.updater

import android.annotation.SuppressLint
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.util.Base64
import android.util.Log
import app.sync.ProductStore
import app.sync.ServerClient
import app.sync.StatusUpdateStore
import app.sync.StoreHolder
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.security.MessageDigest
import java.util.UUID
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import updater.data.CanInstallResponse
import updater.data.ChecksumAlgorithm
import updater.data.DownloadInfo
import updater.data.MachineTask
import updater.data.PrerequisiteInfo
import updater.data.StagingProductInfo
import updater.data.StatusUpdateInfo
import updater.data.StatusUpdateType

/**
 * Started-only service whose whole work happens in the coroutine launched by onStartCommand and
 * stopped by onDestroy.
 */
@Suppress("CascadeIf", "GrazieInspection")
class UpdaterService: Service() {

    /**
     * Supervisor of the update loop; it is non-null once a loop has been launched, which turns
     * later start commands into no-ops, and it is cancelled in onDestroy.
     */
    private var job: Job? = null
    /**
     * Lock held on the "lock" file in filesDir while the loop runs; it is released and cleared
     * both in the coroutine's finally block and in onDestroy.
     */
    private var fileLock: FileLock? = null

    /**
     * Every path returns START_REDELIVER_INTENT, so if the process is killed the system restarts
     * the service with the last intent and the same extras.
     */
    @SuppressLint("WrongConstant")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A null intent carries no connection data, so nothing is started.
        if (intent == null) {
            return START_REDELIVER_INTENT
        }

        // These extras are exactly the ones written by startUpdaterService; port defaults to 443
        // and certificate validation to true when absent.
        val machineGuid = intent.getStringExtra("machineGuid");
        val registrationToken = intent.getByteArrayExtra("registrationToken");
        val validateServerCertificate = intent.getBooleanExtra("validateServerCertificate", true);
        val host = intent.getStringExtra("host");
        val port = intent.getIntExtra("port", 443);

        // All three are required by ServerClient; without them the command is ignored rather than
        // started with partial settings.
        if (machineGuid == null || registrationToken == null || host == null) {
            return START_REDELIVER_INTENT
        }

        // already running
        if (job != null) {
            // Only the first valid start per service instance launches a loop; job is never reset
            // to null while the instance lives.
            return START_REDELIVER_INTENT
        }

        val serverClient = ServerClient(
                validateServerCertificate,
                host,
                port,
                machineGuid,
                registrationToken
        )

        // first synchronization at a random point within the next ten minutes
        var deadline =
            Clock.System.now().plus((10.minutes.inWholeMilliseconds * Random.nextDouble()).milliseconds);

        // The first deadline is random, so Random.nextDouble() = 0.4 puts the first sync four
        // minutes from now. SupervisorJob keeps one failed child from cancelling the scope, and
        // storing it in job lets onDestroy cancel everything launched on runner.
        val supervisor = SupervisorJob()
        val runner = CoroutineScope(Dispatchers.IO + supervisor);
        job = supervisor;

        // One coroutine runs for the life of the service on the IO dispatcher, so the blocking
        // file, network and shell calls below run on it directly.
        runner.launch {
            // open the lock file shared by all instances
            val channel: FileChannel = withContext(Dispatchers.IO) {
                // Mode "rw" creates the file if it is missing; the channel is closed in the
                // finally block.
                RandomAccessFile(File(filesDir, "lock"), "rw").channel
            }

            try {
                // acquire lock, waiting for another instance to release it
                fileLock = withContext(Dispatchers.IO) {
                    // tryLock returns null while another process holds the lock, so the loop polls
                    // every five seconds; an exception is logged and treated like a held lock.
                    // Waiting stops once the scope is cancelled or the clock passes ten minutes
                    // after the first sync deadline. The block's result, null if no lock was
                    // obtained, is what gets stored in fileLock.
                    var lock: FileLock? = null
                    while (isActive && lock == null) {
                        if (Clock.System.now() > deadline.plus(10.minutes)) {
                            break
                        }
                        try {
                            lock = channel.tryLock()
                        } catch (e: Exception) {
                            val message = e.message ?: "Failed to acquire file lock.";
                            Log.i("UpdaterService", message)
                        }

                        Log.i("UpdaterService", "Waiting for another instance.")
                        delay(5.seconds)
                    }
                    lock
                }

                Log.i("UpdaterService", "Starting updater service.")

                // The stores are opened once from the app's files directory and reused for every
                // pass.
                val storeHolder = StoreHolder(this@UpdaterService.filesDir);
                val products = storeHolder.getProductStore()
                val statusUpdates = storeHolder.getStatusUpdateStore()

                // Each pass repeats until the scope is cancelled; the delay calls inside a pass
                // are where cancellation from onDestroy takes effect.
                while (isActive) {

                    // Flushing first retries statuses that a previous pass could not deliver,
                    // before new ones are queued.
                    sendPendingStatuses(serverClient, statusUpdates)

                    // synchronize products with the server every ten minutes
                    if (deadline <= Clock.System.now()) {
                        // The deadline moves from its previous value, not from now, so syncs stay
                        // on a fixed ten-minute grid. A pass at 12:25 with deadline 12:00 moves it
                        // to 12:10, so the next pass syncs again.
                        deadline = deadline.plus(10.minutes)
                        syncProducts(serverClient, products, statusUpdates)
                    }

                    // The list is read once per pass after the sync and used both for the sleep
                    // and for processing, so changes made while sleeping show up only in the next
                    // pass.
                    val updates = products.getAll()

                    // mark to corresponding version
                    markAlreadyInstalled(serverClient, updates, products, statusUpdates)

                    // wait for the next synchronization or the earliest pending download or installation
                    delay(pickRetryDelay(updates, deadline))

                    // Each product is handled in order: a due download first, then an installation
                    // in the same pass if the record has become installable.
                    for (k in updates) {

                        // After a successful download isDownloaded is set on this same object, so
                        // isInstallable below can accept it immediately if its installation start
                        // time has arrived.
                        if (isDeferredUpdate(k)) {
                            sendStatus(serverClient, statusUpdates, k, StatusUpdateType.Downloading)

                            // download the files, a failed file does not stop the others
                            var failed = false
                            val downloads = k.downloads
                            if (downloads != null) {
                                for (c in downloads) {
                                    try {
                                        downloadFile(k, c, serverClient, statusUpdates)
                                    } catch (exception: Exception) {
                                        // downloadFile has already reported the error; only the
                                        // flag is kept here so the remaining files are still
                                        // tried.
                                        failed = true
                                    }
                                }
                            }

                            if (failed) {
                                // retry later, waiting longer after each failure, at most two hours
                                val now = Clock.System.now()
                                k.downloadFailureCount = k.downloadFailureCount + 1
                                // With no errorHandling the step is 5 minutes: the first failure
                                // waits 5, the third 15, and from the 24th on the wait stays at
                                // the two-hour cap.
                                var retryDelay = ((k.errorHandling?.downloadRetryTimeoutInMinutesAfterFailure ?: 5) * k.downloadFailureCount).minutes
                                if (retryDelay > 2.hours) {
                                    retryDelay = 2.hours
                                }
                                k.nextDownloadStartUtc = now.plus(retryDelay)
                                sendStatus(serverClient, statusUpdates, k, StatusUpdateType.DownloadingFailure)
                            } else {
                                // A partial failure leaves isDownloaded false, so all files are
                                // tried again next time; files that are already valid are skipped
                                // by downloadFile.
                                k.isDownloaded = true
                                sendStatus(serverClient, statusUpdates, k, StatusUpdateType.DownloadingSuccess)
                            }
                            // Saved whether or not the download succeeded, persisting either the
                            // new failure count and start time or the downloaded flag.
                            products.saveUnchecked(k)
                        }

                        // This also skips products whose download is still missing or failed, or
                        // whose prerequisites are out of range.
                        if (!isInstallable(k)) {
                            continue
                        }

                        // ask deployment manager if installation can proceed
                        val canInstall = requestInstall(k, serverClient)

                        // canInstall is a nullable Boolean: true proceeds, false aborts the
                        // product for good, and null means ask again later.
                        if (canInstall.canInstall != true) {
                            if (canInstall.canInstall == false) {
                                k.isAborted = true
                            } else {
                                // schedule again
                                k.nextInstallationStartUtc = canInstall.nextRetryUtc
                                    ?: Clock.System.now().plus(30.minutes)
                            }
                            // An aborted record is excluded by isDeferredUpdate and isInstallable
                            // from then on; a rescheduled one is tried again once
                            // nextInstallationStartUtc passes.
                            products.saveUnchecked(k)

                            if (k.isAborted) {
                                sendStatus(serverClient, statusUpdates, k, StatusUpdateType.InstallingAborted)
                            }
                            continue
                        }

                        // Any exception from here, including a failed wait for the new version,
                        // marks the product failed. The reboot and service handover below have
                        // their own catches, so their errors do not.
                        try {
                            sendStatus(serverClient, statusUpdates, k, StatusUpdateType.Installing)

                            // runInstaller reports no outcome; success is judged only by the
                            // installed version code reaching the target in waitForInstaller.
                            runInstaller(k)

                            // wait for installer: check each 10 seconds
                            if (!waitForInstaller(k, serverClient, statusUpdates)) {
                                throw Exception("Installation of '" + k.productName + "' v" + k.targetVersion + " failed.")
                            }

                            // the downloaded files are no longer needed
                            val downloads = k.downloads
                            if (downloads != null) {
                                for (c in downloads) {
                                    // Only the files named by this product's download entries are
                                    // removed; the product directory itself stays until
                                    // syncProducts drops the record.
                                    val file = getTargetFile(c, k)
                                    if (file.exists()) {
                                        file.delete()
                                    }
                                }
                            }

                            // Set and saved before the reboot below, so the installed flag is
                            // already stored when the device restarts.
                            k.isInstalled = true
                            products.saveUnchecked(k)
                            sendStatus(serverClient, statusUpdates, k, StatusUpdateType.InstallingSuccess)

                            // the main app is restarted by rebooting the device
                            try {
                                if (k.installedPackageName == "com.lanraria.online") {
                                    // This runs through the root shell; if the device does reboot,
                                    // the rest of the pass does not run.
                                    val result = RootShell.execute("reboot now")
                                    Log.i("UpdaterService", "Restart result: " + result.exitCode + " " + result.out + " " + result.err)
                                }
                            } catch (exception: Exception) {
                                Log.w("UpdaterService", "Failed to restart device.", exception)
                            }

                            // hand the services over to the recovery app
                            try {
                                if (k.installedPackageName == "com.lanraria.online.recovery") {
                                    // Stops the remote shell service in the main package, then
                                    // starts both the remote shell service and this updater in the
                                    // recovery package with the same server settings.
                                    stopService(Intent().setClassName("com.lanraria.online",
                                            "com.lanraria.online.shared.RemoteShellService"))
                                    startUpdaterService(baseContext,
                                            Intent().setClassName("com.lanraria.online.recovery",
                                                    "com.lanraria.online.shared.RemoteShellService"),
                                            machineGuid, registrationToken, validateServerCertificate, host, port)
                                    startUpdaterService(baseContext,
                                            Intent().setClassName("com.lanraria.online.recovery",
                                                    "com.lanraria.online.shared.updater.UpdaterService"),
                                            machineGuid, registrationToken, validateServerCertificate, host, port)
                                }
                            } catch (exception: Exception) {
                                Log.e("UpdaterService", "Failed to start services.", exception)
                            }
                        }
                        catch (exception: Exception) {
                            // isFailed keeps the product out of further downloads and
                            // installations until a sync replaces the record with one that has a
                            // different id.
                            k.isFailed = true
                            products.saveUnchecked(k)
                            sendStatus(serverClient, statusUpdates, k, StatusUpdateType.InstallingFailure, exception.message)
                            // The full stack trace is sent as a separate Message status after the
                            // short failure text.
                            sendStatus(serverClient, statusUpdates, k, StatusUpdateType.Message, exception.stackTraceToString())
                        }
                    }
                }

            } finally {
                // release lock
                withContext(NonCancellable + Dispatchers.IO) {
                    // Runs under NonCancellable so the release and close still happen when the
                    // coroutine ends through cancellation from onDestroy. Each step has its own
                    // catch, so a failed release does not skip closing the channel.
                    try {
                        if (fileLock != null) {
                            fileLock!!.release()
                        }
                        fileLock = null
                    } catch (e: Exception) {
                        Log.e("UpdaterService", "Could not release file lock!!");
                    }
                    try {
                        channel.close()
                    } catch (e: Exception) {
                        Log.e("UpdaterService", "Could not close lock file.");
                    }
                }
            }

            Log.i("UpdaterService", "Finishing updater service.");
        }

        return START_REDELIVER_INTENT
    }

    /**
     * Binding is not supported; the service is only ever started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null;
    }

    /**
     * Cancelling the supervisor also triggers the coroutine's finally block; the lock is released
     * here as well, and the field is cleared so a later attempt finds it null.
     */
    override fun onDestroy() {

        // cancel all tasks
        job?.cancel();

        // release lock on finish
        try {
            if (fileLock != null) {
                fileLock!!.release()
            }
            fileLock = null
        }
        catch (e: Exception) {
            Log.e("UpdaterService", "Could not release file lock!!");
        }

        super.onDestroy()
    }

    /**
     * Packs a dotted version into one number to compare with installed version codes: the major
     * part is shifted 24 bits, the minor part 16, and the third part is added unshifted. For
     * example, "1.2.3" gives 16777216 + 131072 + 3 = 16908291. Parts after the third are ignored,
     * and a part that is not a number makes toLong throw NumberFormatException.
     */
    private fun parseVersion(version: String): Long {

        var versionParts = version.split(".").map { it.toLong() };
        if (versionParts.count() != 0) {
            var versionCode = versionParts[0] shl 24;
            if (versionParts.count() > 1) {
                versionCode = versionCode or (versionParts[1] shl 16);
            }
            if (versionParts.count() > 2) {
                versionCode = versionCode or versionParts[2];
            }

            return versionCode;
        } else {
            return version.toLong();
        }
    }

    /**
     * Decides how long the loop sleeps: the earliest download or installation start among products
     * that would be due ignoring time, capped at the next sync deadline. With the sync seven
     * minutes away and a download due in three, it returns three minutes. With nothing pending it
     * returns one minute even if the sync is due sooner, and a start already past gives a negative
     * duration, which delay treats as no wait.
     */
    private fun pickRetryDelay(products: List<StagingProductInfo>, deadline: Instant): Duration {

        var calculatedDeadline: Instant? = null;
        for (k in products) {
            // A product waiting for its download is ranked only by its download time; installation
            // times count only for products with no download pending.
            if (isDeferredUpdate(k, false)) {
                if (calculatedDeadline == null || (k.nextDownloadStartUtc < calculatedDeadline)) {
                    calculatedDeadline = k.nextDownloadStartUtc;
                }
            } else if (isInstallable(k, false)) {
                if (calculatedDeadline == null || (k.nextInstallationStartUtc < calculatedDeadline)) {
                    calculatedDeadline = k.nextInstallationStartUtc;
                }
            }
        }

        if (calculatedDeadline == null) {
            return 1.minutes;
        }

        if (deadline.compareTo(calculatedDeadline) < 0) {
            calculatedDeadline = deadline;
        }

        return calculatedDeadline.minus(Clock.System.now())
    }

    /**
     * True when the product still needs its files: it is not installed, downloaded, aborted or
     * failed, it has download entries, and its installed version is at least minVersion but below
     * the target. With checkStartTime false the start time is ignored, which pickRetryDelay uses
     * to find future work.
     */
    private fun isDeferredUpdate(k: StagingProductInfo, checkStartTime: Boolean = true): Boolean {

        if (k.isInstalled) {
            return false;
        }

        if (k.isDownloaded) {
            return false;
        }

        if (k.isAborted) {
            return false;
        }

        if (k.isFailed) {
            return false;
        }

        if (k.downloads.isNullOrEmpty()) {
            return false;
        }

        // A missing package reads as version 0, so it counts as below any positive target.
        val installedVersion = getVersionCode(k.installedPackageName);

        if (installedVersion >= parseVersion(k.targetVersion)) {
            return false;
        }

        // Products whose installed package is older than minVersion are skipped, which includes a
        // missing package whenever minVersion parses above 0.
        if (k.minVersion != null && (parseVersion(k.minVersion!!) > installedVersion)) {
            return false;
        }

        return !checkStartTime || k.nextDownloadStartUtc <= Clock.System.now();
    }

    /**
     * Uses the same version gates as isDeferredUpdate, and also requires that the installation
     * start time has passed, every download is done and each prerequisite is in range. A product
     * with no download entries needs no download step.
     */
    private fun isInstallable(k: StagingProductInfo, checkStartTime: Boolean = true): Boolean {

        if (k.isInstalled) {
            return false;
        }

        // cannot be installed
        if (k.isAborted) {
            return false;
        }

        if (k.isFailed) {
            return false;
        }

        val installedVersion = getVersionCode(k.installedPackageName);

        // is already installed
        if (installedVersion >= parseVersion(k.targetVersion)) {
            return false;
        }

        if (k.minVersion != null && parseVersion(k.minVersion!!) > installedVersion) {
            return false;
        }

        if (checkStartTime && k.nextInstallationStartUtc > Clock.System.now()) {
            return false;
        }

        // check requires download
        if (!k.downloads.isNullOrEmpty() && !k.isDownloaded) {
            return false;
        }

        // every prerequisite must be in its version range
        val prerequisites = k.prerequisites
        if (!prerequisites.isNullOrEmpty()) {
            // all on a non-empty list requires every prerequisite to pass.
            return prerequisites.all { isInVersionRange(it) };
        }

        return true;
    }

    /**
     * A null bound is open and both bounds are inclusive; a missing prerequisite package counts as
     * version 0.
     */
    private fun isInVersionRange(h: PrerequisiteInfo): Boolean {
        val packageVersion = getVersionCode(h.installedPackageName);
        return (h.minVersion == null || (packageVersion >= parseVersion(h.minVersion!!)))
                && (h.maxVersion == null || (packageVersion <= parseVersion(h.maxVersion!!)));
    }

    /**
     * Replaces the local product list with the server's task list and reports the differences. Any
     * exception ends the sync at that point and is only logged, with the next attempt at the next
     * ten-minute deadline. It returns Unit on success and the Log.e result on failure, and callers
     * ignore both.
     */
    private fun syncProducts(client: ServerClient, productStore: ProductStore, store: StatusUpdateStore): Any {
        try {

            // read available actions
            val updates = client.fetchMachineTasks()

            // In the main package this keeps tasks for every other package; in any other package,
            // such as recovery, it keeps only the main package's tasks.
            val isOwnPackage = packageName == "com.lanraria.online"

            // the main app handles the other packages, any other app handles the main app
            val handledTasks = updates.tasks.filter { isOwnPackage == (it.packageName != "com.lanraria.online") }

            for (i in handledTasks) {
                // Records are keyed by product name, and the task id decides whether a stored
                // record is still current.
                val oldRecord = productStore.load(i.productName)

                // create entry
                if (oldRecord == null) {
                    val newRecord = i.toUpdateRecord()
                    productStore.save(newRecord)

                    this.sendStatus(client, store, newRecord, StatusUpdateType.UpdateAdded, null)
                }

                // add removed
                // add added
                else if (oldRecord.id != i.id) {
                    val newRecord = i.toUpdateRecord()
                    // saveUnchecked overwrites the stored record with a fresh one, so download and
                    // install progress starts over; both the removal of the old record and the
                    // addition of the new one are reported.
                    productStore.saveUnchecked(newRecord)

                    this.sendStatus(client, store, oldRecord, StatusUpdateType.UpdateRemoved, null)
                    this.sendStatus(client, store, newRecord, StatusUpdateType.UpdateAdded, null)
                }

                // discard otherwise
            }

            // remove those who are not now remote products
            val remoteList = mutableListOf<String>()
            // Built from all tasks, not only the handled ones, so records whose task is handled by
            // the other app are not removed here.
            for (i in updates.tasks) {
                remoteList.add(i.productName);
            }

            // take the other local records out of the store, delete them physically
            for (oldRecord in productStore.takeAllExcept(remoteList)) {
                // remove physically
                val productDir = getProductDir(oldRecord);
                // Deletes the product's download directory together with any files left in it.
                if (productDir.isDirectory) {
                    productDir.deleteRecursively()
                }

                // delete from status
                this.sendStatus(client, store, oldRecord, StatusUpdateType.UpdateRemoved, null)
            }

            return Unit
        } catch (e: Exception) {
            return Log.e("UpdaterService", "Failed to request products from server.", e)
        }
    }

    /**
     * Each status is first written to the store with a fresh UUID and the product's current
     * installed version, then all pending records are sent. A failed send therefore leaves the
     * status queued for the next sendPendingStatuses call.
     */
    private fun sendStatus(client: ServerClient, store: StatusUpdateStore, k: StagingProductInfo, type: StatusUpdateType, message: String? = null) {

        store.save(StatusUpdateInfo(
                UUID.randomUUID().toString(),
                k.id,
                Clock.System.now(),
                message,
                type,
                k.productName,
                formatVersion(getVersionCode(k.installedPackageName), k),
                k.targetVersion
                )
        )

        Log.i("UpdaterService", "Status update: $type $message ${k.productName} T: ${k.targetVersion} C: ${formatVersion(getVersionCode(k.installedPackageName), k)}")

        sendPendingStatuses(client, store);
    }

    /**
     * Sends every stored status in one call and deletes them afterwards. Any exception is only
     * logged, and a failed send leaves the records in the store for the next attempt.
     */
    private fun sendPendingStatuses(client: ServerClient, store: StatusUpdateStore) {
        try {
            // read pending status updates
            val records = store.getAll();

            if (records.isEmpty()) {
                return;
            }

            val deletedRecords = mutableListOf<String>()

            // The ids are collected before they are cleared, because the cleared records are what
            // gets sent and only the collected ids are used to delete them; a record without a
            // uuid is sent but not deleted through this list.
            for (record in records) {
                val uuid = record.uuid
                if (uuid != null) {
                    deletedRecords.add(uuid);
                }
            }

            // set identity to null for all records
            for (record in records) {
                record.uuid = null;
            }

            // send changes to remote server
            client.sendStatusUpdates(records);

            // remove the sent records locally
            store.deleteByIds(deletedRecords);
        } catch (exception: Exception) {
            Log.e("UpdaterService", "Failed to request send status.", exception)
        }
    }

    /**
     * Writes the connection settings under the extra names onStartCommand reads, then starts
     * whichever service the intent's component names.
     */
    private fun startUpdaterService(
        context: Context,
        intent: Intent,
        machineGuid: String,
        registrationToken: ByteArray,
        validateServerCertificate: Boolean,
        host: String,
        port: Int
    ) {
        intent.putExtra("machineGuid", machineGuid);
        intent.putExtra("registrationToken", registrationToken);
        intent.putExtra("validateServerCertificate", validateServerCertificate);
        intent.putExtra("host", host);
        intent.putExtra("port", port);

        context.startService(intent);
    }

    /**
     * Returns the installed version code of a package, or 0 when it is not installed; from API 28
     * on, the full long version code is used.
     */
    private fun getVersionCode(pkg: String): Long {
        try {
            val pInfo: PackageInfo = packageManager.getPackageInfo(pkg, 0) ?: return 0
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else pInfo.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            return 0
        }
    }

    /**
     * Renders a version code for status messages in the style of the target. Dotted targets
     * reverse parseVersion, so 16908291 becomes "1.2.3", while other targets print the raw number.
     */
    private fun formatVersion(version: Long, k: StagingProductInfo): String {
        if (k.targetVersion.contains(".")) {
            return String.format("%d.%d.%d", version shr 24, (version shr 16) and 0xFF, version and 0xFFFF);
        } else {
            return version.toString();
        }
    }

    private fun getUpdateDir(): File {
        return getExternalDir(this, "Updater")!!
    }

    /**
     * From Android 11 this is the app-specific external files directory; below that, it is a
     * folder under the external storage root.
     */
    private fun getExternalDir(context: Context, name: String?): File? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return context.getExternalFilesDir(name)
        }

        val root = File(Environment.getExternalStorageDirectory(), "LanraRia")
        if (name == null) {
            return root
        }
        return File(root, name)
    }

    /**
     * Downloads are stored in the update directory, under a folder named after the product, using
     * each entry's download file name.
     */
    private fun getProductDir(k: StagingProductInfo): File {
        return File(getUpdateDir(), k.productName)
    }

    private fun getTargetFile(c: DownloadInfo, k: StagingProductInfo): File {
        return File(getProductDir(k), c.downloadFileName)
    }

    /**
     * Polls the installed version every ten seconds for up to sixty attempts, about ten minutes,
     * and returns true as soon as it reaches the target. On timeout it reports the last version
     * seen as a Message status and returns false. The first check comes only after the first
     * ten-second delay.
     */
    private suspend fun waitForInstaller(k: StagingProductInfo, client: ServerClient, store: StatusUpdateStore): Boolean {

        var installedVersion = 0L

        // sixty attempts, ten seconds apart
        for (attempt in 0 until 60) {
            delay(10.seconds);

            // update installedVersion
            installedVersion = getVersionCode(k.installedPackageName);

            if (installedVersion >= parseVersion(k.targetVersion)) {
                return true;
            }
        }

        // unable to install
        val detailMessage = "Current version (" + formatVersion(installedVersion,k ) + ") is not the expected version (" + k.targetVersion + ").";
        sendStatus(client, store, k, StatusUpdateType.Message, detailMessage);

        return false;
    }

    /**
     * Without a precondition URL, installation proceeds at once. With one, the server's answer is
     * returned, and a request error becomes a null answer with a retry one minute later, which the
     * loop treats as a reschedule, not an abort.
     */
    private fun requestInstall(k: StagingProductInfo, client: ServerClient): CanInstallResponse {

        if (k.installer != null
                && !k.installer!!.installPrecondition?.url.isNullOrEmpty()) {

            return try {
                client.sendInstallInfo(k.installer!!.installPrecondition!!)
            } catch (exception: Exception) {
                Log.e("UpdaterService", "Failed to request installation.", exception)

                CanInstallResponse(null, Clock.System.now().plus(1.minutes))
            }
        } else {
            return CanInstallResponse(true, null)
        }
    }

    /**
     * Builds a fresh staging record from a server task with zero failures and all state flags
     * false, then picks the start times. With no download start and the installation four hours
     * out, the download lands at a random whole second within those four hours; the installation
     * start falls back to the download start when the task has none.
     */
    private fun MachineTask.toUpdateRecord(): StagingProductInfo {
        val now = Clock.System.now()

        val newRecord = StagingProductInfo(
                this.id,
                this.productName,
                this.version,
                this.minVersion,
                this.minInstallationStartUtc,
                this.minDownloadStartUtc,
                this.packageName,
                this.installer,
                this.downloads,
                this.prerequisites,
                this.errorHandling,
                0,
                now,
                now,
                false,
                false,
                false,
                false
        )

        // An explicit download start wins, even if it lies in the past.
        if (this.minDownloadStartUtc != null) {
            newRecord.nextDownloadStartUtc = this.minDownloadStartUtc!!
        } else if (this.minInstallationStartUtc != null && this.minInstallationStartUtc!! > now) {
            // start the download at a random point before the installation start
            newRecord.nextDownloadStartUtc = now.plus(Random.nextLong(0L, (this.minInstallationStartUtc!!.minus(now)).inWholeSeconds).seconds);
        } else {
            newRecord.nextDownloadStartUtc = now
        }

        newRecord.nextInstallationStartUtc = this.minInstallationStartUtc ?: newRecord.nextDownloadStartUtc

        return newRecord
    }


    /**
     * Skips the download when a file of the right size and checksum already exists, and deletes a
     * mismatching file first. After downloading it checks the checksum, then the size. Any error
     * is reported as a Message status and rethrown, so the loop counts the product's download as
     * failed.
     */
    private fun downloadFile(k: StagingProductInfo, c: DownloadInfo, client: ServerClient, store: StatusUpdateStore) {

        val target = getTargetFile(c, k)
        if (target.exists()) {
            if (verifySize(c, target) && verifyChecksum(c, target)) {
                // it is already downloaded
                return
            }
            else {
                target.delete();
            }
        }

        sendStatus(client, store, k, StatusUpdateType.Message, "Downloading '" + client.resolveUrl(c.downloadUrl) + "' to '" + target.absolutePath + "'.");
        try {
            client.downloadFile(c, target);

            if (!verifyChecksum(c, target)) {
                throw Exception("Checksum of downloaded update '" + k.productName + "' v" + k.targetVersion + " does not match the provided checksum.");
            }

            if (!verifySize(c, target)) {
                throw Exception("Size of downloaded update '" + k.productName + "' v" + k.targetVersion + " does not match the provided size.");
            }

        }
        catch (exception: Exception) {
            sendStatus(client, store, k, StatusUpdateType.Message, "Failed download '" + client.resolveUrl(c.downloadUrl) + "' to '" + target.absolutePath + "'.")
            throw exception
        }
    }

    /**
     * Returns the absolute path of the first download entry's target file, used when an install
     * step has no filePath; it is null when the product has no download list.
     */
    private fun getFirstApkPath(k: StagingProductInfo): String? {
        if (k.downloads == null) {
            return null;
        }
        else {
            val files: MutableList<String> = ArrayList()
            for (file in k.downloads!!) {
                files.add(getTargetFile(file, k).absolutePath);
            }
            return files.first();
        }
    }

    /**
     * A missing expected size accepts any length.
     */
    private fun verifySize(info: DownloadInfo, file: File): Boolean {
        if (info.sizeInBytes != null && file.length() != info.sizeInBytes!!.toLong()) {
            return false;
        }
        return true;
    }

    /**
     * Passes when the algorithm is None or no checksum is given. Otherwise the checksum is read as
     * Base64 of the raw digest bytes and must match exactly.
     */
    private fun verifyChecksum(info: DownloadInfo, file: File): Boolean {

        if (info.checksumAlgorithm != ChecksumAlgorithm.None) {
            if (!info.checksum.isNullOrEmpty()) {
                val digest = getDigestForAlgorithm(info.checksumAlgorithm);
                val hash = computeDigest(digest, file);
                val expectedHash = android.util.Base64.decode(info.checksum, android.util.Base64.DEFAULT);
                if (!hash.contentEquals(expectedHash)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Maps each supported algorithm to its MessageDigest name; any other value throws.
     */
    private fun getDigestForAlgorithm(algorithm: ChecksumAlgorithm): MessageDigest {
        when (algorithm) {
            ChecksumAlgorithm.Md5 -> {
                return MessageDigest.getInstance("MD5");
            }
            ChecksumAlgorithm.Sha1 -> {
                return MessageDigest.getInstance("SHA-1");
            }
            ChecksumAlgorithm.Sha256 -> {
                return MessageDigest.getInstance("SHA-256");
            }
            ChecksumAlgorithm.Sha384 -> {
                return MessageDigest.getInstance("SHA-384");
            }
            ChecksumAlgorithm.Sha512 -> {
                return MessageDigest.getInstance("SHA-512");
            }
            else ->
                throw Exception("Unknown checksum algorithm");
        }
    }

    /**
     * Reads the file in 4096-byte blocks until read returns -1, and use closes the stream. The
     * digest is consumed here, so it needs a fresh instance, which getDigestForAlgorithm creates
     * on each call.
     */
    private fun computeDigest(
            digest: MessageDigest,
            file: File
    ): ByteArray {
        return FileInputStream(file).use { input ->
            val buffer = ByteArray(4096);

            var len = input.read(buffer, 0, buffer.size);
            while (len > -1) {
                digest.update(buffer, 0, len);
                len = input.read(buffer, 0, buffer.size);
            }

            digest.digest()
        }
    }

    /**
     * Prefers the main activity, then the alternative one, and counts a component only when its
     * state is explicitly enabled; if neither is, for example because both are in the default
     * state, it returns null.
     */
    @SuppressLint("WrongConstant")
    private fun findLauncherComponent(packageManager: PackageManager): ComponentName? {
        val activity = ComponentName("com.lanraria.online", "com.lanraria.core.LanraRiaActivity")

        val flag = packageManager.getComponentEnabledSetting(activity)
        if (flag == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return activity
        }

        val homeless = ComponentName("com.lanraria.online", "com.lanraria.core.HomelessActivity")

        if (packageManager.getComponentEnabledSetting(homeless) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return homeless
        }

        return null
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into '\'' so the shell sees one
     * literal argument; for example, it's becomes 'it'\''s'.
     */
    private fun quoteShellArgument(value: String): String {
        return "'" + value.replace("'", "'\\''") + "'"
    }

    /**
     * Runs each "Install" step as pm install -r through the root shell, which replaces an existing
     * package; a nonzero exit code is only logged. If the root shell call throws, the same file is
     * offered through a broadcast carrying the package name and options instead.
     */
    @SuppressLint("WrongConstant")
    private fun runInstaller(k: StagingProductInfo) {

        val steps = k.installer?.steps ?: listOf()

        for (f in steps) {
            if (f.type == "Install") {
                try {
                    // The file comes from the step, else from the first download, else it is an
                    // empty string.
                    val result = RootShell.execute("pm install -r " + quoteShellArgument(f.filePath ?: this.getFirstApkPath(k) ?: ""))

                    Log.i("UpdaterService", "Install result: " + result.exitCode + " " + result.out + " " + result.err)
                }
                catch (e: Exception) {

                    Log.i("UpdaterService", "Install result: " + e.message + ", sending broadcast (for Philips)");
                    val intent = Intent("php.intent.action.UPDATE_APK")
                    intent.putExtra("filePath", f.filePath ?: this.getFirstApkPath(k) ?: "")

                    // for the main app, pass the enabled launcher activity to start after the update
                    if (k.installedPackageName == "com.lanraria.online") {
                        val component = this.findLauncherComponent(packageManager);
                        if (component != null) {
                            intent.putExtra("activityName", component.className)
                        }
                    }

                    intent.putExtra("packageName", k.installedPackageName)
                    intent.putExtra("keep", true)
                    intent.putExtra("isAllowDowngrade", false)
                    // also deliver to receivers of background apps
                    intent.addFlags(0x01000000)
                    sendBroadcast(intent)
                }
            }
        }
    }

    /**
     * Marks products as installed when their package already reports at least the target version,
     * whatever installed it. Each change is saved and reported as AlreadyInstalled, so those
     * products are skipped by later download and install checks.
     */
    private fun markAlreadyInstalled(
        client: ServerClient,
        products: List<StagingProductInfo>,
        productStore: ProductStore,
        store: StatusUpdateStore
    ) {

        for (k in products) {

            val currentVersion = getVersionCode(k.installedPackageName);

            if (!k.isInstalled && (currentVersion >= parseVersion(k.targetVersion))) {
                k.isInstalled = true;
                productStore.saveUnchecked(k)

                sendStatus(client, store, k, StatusUpdateType.AlreadyInstalled, null);
            }
        }

    }

}
