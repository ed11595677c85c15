/*
 * Decides the device's license status from a stored license file, a chain of keys and a usage
 * clock. A built-in RSA key verifies a stored public key. That key then verifies the license XML
 * and its device-bound signature. The license's created-to-expiration span is compared with
 * elapsed time kept in encoded preferences. Status is computed in the constructor, again in Start,
 * every minute after that, and after storeLicense. Listeners hear only the changes made by
 * refreshStatus. Start also runs the tasks queued by runOrQueue.
 */
package license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import com.google.inject.Inject;
import com.lanraria.util.Log;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.ArrayUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.xml.sax.SAXException;

import preferences.PreferenceCodec;
import preferences.SecurePreferences;

public class LicenseManager implements LicenseService {

    /** Public key used to verify the license key. */
    private static PublicKey PUBLIC_KEY;

    /** The shared preferences key under which the license key is stored. */
    private static final String PREFKEY_LICENSE_KEY = "a";

    /** The shared preferences key under which the license signature is stored. */
    private static final String PREFKEY_LICENSE_SIGNATURE = "b";

    /** The shared preferences key under which the creation date of the last seen license is stored. */
    private static final String PREFKEY_LAST_CHECK_TIME = "c";

    /** The shared preferences key under which the elapsed license time is stored. */
    private static final String PREFKEY_ELAPSED_TIME = "d";

    /** The shared preferences key under which the last seen uptime is stored. */
    private static final String PREFKEY_LAST_UPTIME = "e";

    Context context;
    /**
     * Encoded preferences holding the key, the signature and the usage-clock state under the
     * single-letter keys above.
     */
    SecurePreferences store;
    ScheduledExecutorService executor;
    /**
     * Last computed status; getStatus returns it without recomputing.
     */
    LicenseStatus status;

    /**
     * Filled by runOrQueue before Start and emptied by Start.
     */
    List<Runnable> pendingTasks = new ArrayList<>();
    List<LicenseStatusListener> listeners = new ArrayList<>();
    boolean started = false;
    Log logger;

    static {
        try {
            // If decoding fails, PUBLIC_KEY stays null. The first verification in loadPublicKey
            // then fails inside computeStatus's try, giving Unlicensed.
            PUBLIC_KEY = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(
                            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC7"
                                    + "YR/YT7iO+y5mtOa6peA7pJLRrWSQQ+1jbm3n3DJ3hW37ylYHzwydXTF3HCTbHfY7Djyjqdq66k7t"
                                    + "2l3exQeJVG7lnTrigwouDe/ttv1qtLwdvz6ZiG1IX67sSyJvYvFhcLT41ucn2zk43lLu3Ij+Qbz1"
                                    + "6ThoV/sFlc1C73X/kQIDAQAB", Base64.DEFAULT)));
        } catch (InvalidKeySpecException e) {
            PUBLIC_KEY = null;
        } catch (NoSuchAlgorithmException e) {
            PUBLIC_KEY = null;
        }
    }

    /**
     * Returns t1 minus t2, except zero when t2 is the Duration.ZERO instance itself, and t1
     * unchanged when t1 is shorter, as when uptime restarts after a boot; e.g. 300 s and 100 s
     * give 200 s, while 50 s and 100 s give 50 s.
     */
    private Duration subtractDuration(Duration t1, Duration t2) {
        boolean shorter = t1.isShorterThan(t2);
        if (t2 == Duration.ZERO) {
            return Duration.ZERO;
        }
        else if (shorter) {
            return t1;
        }
        else {
            return t1.minus(t2);
        }
    }

    /**
     * The order of checks matters: an unverified license is Unlicensed before expiry is looked at,
     * and an expired trial reports Expired, not Trial.
     */
    private LicenseStatus computeStatus() {
        try {
            LicenseFile lic = loadLicense();
            if (lic == null) {
                return LicenseStatus.Unlicensed;
            }

            // The returned value is elapsed usage time, not time left.
            Duration elapsedTime = computeRemainingTime(lic);
            // Example: a license created 30 days before its expiration allows 30 days, and 31 days
            // of elapsed time make it Expired.
            Duration allowedPeriod = new Duration(lic.getCreatedDate(), lic.getExpirationDate());
            if (elapsedTime.isLongerThan(allowedPeriod)) {
                return LicenseStatus.Expired;
            }

            if (lic.isTrial()) {
                return LicenseStatus.Trial;
            }

            return LicenseStatus.Licensed;
        }
        catch (Exception e) {
        /* Treat it as unlicensed on any error. */
        }

        return LicenseStatus.Unlicensed;
    }

    /**
     * This function will check the current elapsed time. It will add the difference of the current
     * uptime vs. the last uptime to the elapsed time in licenseState. This will guarantee that
     * the elapsed time will always add up, even after the device has been turned off.
     */
    private Duration computeRemainingTime(LicenseFile lf) {
        Duration uptime = currentUptime();
        LicenseState licenseState = loadState();

        // A creation date later than the saved check time marks a newer license. Its elapsed time
        // restarts as wall-clock time since creation, clamped to zero for a creation date in the
        // future.
        if (lf.getCreatedDate().isAfter(licenseState.lastCheckTime)) {
      /* New license. Reset the timer */
            licenseState.lastCheckTime = lf.getCreatedDate();
            licenseState.elapsedTime = new Duration(lf.getCreatedDate(), DateTime.now(DateTimeZone.UTC));
            if (licenseState.elapsedTime.isShorterThan(Duration.ZERO)) {
                licenseState.elapsedTime = Duration.ZERO;
            }
        }
        else {
            // For a known license only the uptime since the last check is added, so changes to the
            // wall clock do not alter the count.
            Duration delta = subtractDuration(uptime, licenseState.lastUptime);

            licenseState.elapsedTime = licenseState.elapsedTime.plus(delta);
        }

        // Saving the uptime on every call lets the next call add only the new interval.
        licenseState.lastUptime = uptime;
        saveState(licenseState);
        return licenseState.elapsedTime;
    }

    private LicenseState loadState() {
        LicenseState state = new LicenseState();
        // Defaults are time zero and zero durations, so on the first run any license created after
        // time zero counts as new.
        state.lastCheckTime = DateTime.parse(store.getString(PREFKEY_LAST_CHECK_TIME, new DateTime(0).toString()));
        state.elapsedTime = Duration.parse(store.getString(PREFKEY_ELAPSED_TIME, new Duration(0).toString()));
        state.lastUptime = Duration.parse(store.getString(PREFKEY_LAST_UPTIME, new Duration(0).toString()));

        return state;
    }

    private Duration currentUptime() {
        // uptimeMillis restarts at zero on boot and does not count deep sleep.
        return new Duration(SystemClock.uptimeMillis());
    }

    private void saveState(LicenseState state) {
        store.putString(PREFKEY_LAST_CHECK_TIME, state.lastCheckTime.toString());
        store.putString(PREFKEY_ELAPSED_TIME, state.elapsedTime.toString());
        store.putString(PREFKEY_LAST_UPTIME, state.lastUptime.toString());
        store.commit();
    }

    private void refreshStatus() {
        LicenseStatus newStatus = this.computeStatus();
        // Listeners are called only on a change, on whichever thread runs refreshStatus; for the
        // periodic refresh that is the executor.
        if (newStatus != this.status) {
            this.status = newStatus;
            notifyListeners(newStatus);
        }
    }

    /**
     * Loads the license from storage if the license is correctly signed.
     * Otherwise, it will return null.
     */
    private LicenseFile loadLicense() {
        // Returns null at the first failed step: a missing or unverified public key, no device id,
        // a bad XML signature, or a device signature that does not match.
        PublicKey pk = loadPublicKey();
        if (pk == null)
            return null;

        LicenseFile lic;
        try {
            // A missing license.xml raises an IOException, which turns into null below.
            lic = new LicenseFile(new File(context.getFilesDir(), "license.xml"));
            String deviceId = DeviceIdentity.getDeviceId(context);
            if (deviceId == null)
                return null;

            if (!lic.verifyXmlSignature(pk))
                return null;

            if (!lic.verifySignature(pk, deviceId))
                return null;
            return lic;
        } catch (IOException ex) {
            return null;
        } catch (ParserConfigurationException ex) {
            return null;
        } catch (SAXException ex) {
            return null;
        }
    }

    private PublicKey loadPublicKey() {
        // Load the public key.
        String encodedPublicKey = store.getString(PREFKEY_LICENSE_KEY, "");
        String encodedSignature = store.getString(PREFKEY_LICENSE_SIGNATURE, "");
        // Both values must be present; storeLicense is what writes them.
        if (encodedPublicKey.isEmpty() || encodedSignature.isEmpty()) return null;

        try {
            byte[] publicKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            byte[] signature = Base64.decode(encodedSignature, Base64.DEFAULT);
            // Stored in reverse byte order, as in LicenseFile.verifySignature.
            ArrayUtils.reverse(signature);
            Signature sig;
            sig = Signature.getInstance("Sha512withRSA");
            // The built-in key must have signed the stored public key blob before any part of that
            // blob is used.
            sig.initVerify(PUBLIC_KEY);
            sig.update(publicKey);
            if (sig.verify(signature)) {
                // Bytes 16 to 20 hold the public exponent, the rest the modulus, both in reversed byte order.
                KeyFactory fact = KeyFactory.getInstance("RSA");
                // E.g. a 148-byte blob gives 4 exponent bytes and 128 modulus bytes.
                byte[] exponentBytes = ArrayUtils.subarray(publicKey, 16, 20);
                byte[] modulusBytes = ArrayUtils.subarray(publicKey, 20, publicKey.length);
                ArrayUtils.reverse(modulusBytes);
                ArrayUtils.reverse(exponentBytes);
                // Signum 1 keeps both numbers positive even when the top byte has its high bit
                // set.
                return fact.generatePublic(new RSAPublicKeySpec(
                        new BigInteger(1, modulusBytes),
                        new BigInteger(1, exponentBytes)));
            }
        } catch (NoSuchAlgorithmException e) {
        } catch (SignatureException e) {
        } catch (InvalidKeyException e) {
        } catch (InvalidKeySpecException e) {
        }

        return null;
    }

    private void notifyListeners(LicenseStatus status) {
        for (LicenseStatusListener listener : listeners) {
            listener.onStatusChanged(status);
        }
    }

    @Inject
    public LicenseManager(Context context, ScheduledExecutorService executor, Log logger) {
        // The store must be set before computeStatus, which reads it. No listener can be
        // registered yet, so the initial status is just stored.
        PreferenceCodec encoder = DeviceIdentity.getPreferenceCodec(context);
        SharedPreferences prefs = context.getSharedPreferences("reg", Context.MODE_PRIVATE);
        this.context = context;
        this.store = new SecurePreferences(prefs, encoder);
        this.executor = executor;
        this.status = this.computeStatus();
        this.logger = logger;
    }

    @Override
    public void addListener(LicenseStatusListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(LicenseStatusListener listener) {
        listeners.remove(listener);
    }

    @Override
    public LicenseStatus getStatus() {
        return this.status;
    }

    @Override
    public void Start() {
        // Start timed refresh if not started
        if (!started) {
            started = true;

            // Get initial status
            status = computeStatus();

            // The first refresh comes one minute after Start, then one minute after each earlier
            // run finishes.
            executor.scheduleWithFixedDelay(() -> LicenseManager.this.refreshStatus(), 1, 1, TimeUnit.MINUTES);
        }

        // Run pending startup tasks
        for (Runnable task : pendingTasks) {
            task.run();
        }

        // Clear tasks
        pendingTasks.clear();
    }

    @Override
    public void runOrQueue(Runnable startupTask) {
        if (started) {
            // Already started. Run immediately
            startupTask.run();
        } else {
            // Not started. Queue startupTask (to run later when started)
            pendingTasks.add(startupTask);
        }
    }

    @Override
    public void storeLicense(byte[] licenseKey, byte[] signature) {
        PreferenceCodec encoder = DeviceIdentity.getPreferenceCodec(context);
        SharedPreferences prefs = context.getSharedPreferences("reg", Context.MODE_PRIVATE);
        SecurePreferences reg = new SecurePreferences(prefs, encoder);
        // Flag 0 is Base64.DEFAULT, matching the decode in loadPublicKey; the values go into the
        // same "reg" preferences, with the same codec, that store reads.
        reg.putString(PREFKEY_LICENSE_KEY, Base64.encodeToString(licenseKey, 0));
        reg.putString(PREFKEY_LICENSE_SIGNATURE, Base64.encodeToString(signature, 0));
        reg.commit();
        // Recomputes at once, so listeners learn of a status change without waiting for the next
        // periodic refresh.
        refreshStatus();
    }

    /**
     * Mutable holder that loadState fills and saveState writes back as a whole.
     */
    private static class LicenseState {
        public DateTime lastCheckTime;
        public Duration elapsedTime;
        public Duration lastUptime;
    }
}
