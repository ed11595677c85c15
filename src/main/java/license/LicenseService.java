package license;

/**
 * Listeners hear only about changes; getStatus returns the last status computed.
 */
public interface LicenseService {
    /** Represents the current status of the license */
    enum LicenseStatus {
        Licensed,
        Trial,
        /**
         * In LicenseManager this means the counted usage time is longer than the span from the
         * created date to the expiration date.
         */
        Expired,
        /**
         * LicenseManager also returns this for a missing or invalid license, or when any check
         * fails.
         */
        Unlicensed
    }

    /** The observer which monitors current LicenseStatus */
    interface LicenseStatusListener {
        /**
         * @param licenseStatus updated status of the device's license
         */
        void onStatusChanged(LicenseStatus licenseStatus);
    }

    /***
     * Adds a listener to watch device status for LicenseStatus changes
     */
    void addListener(LicenseStatusListener listener);

    /***
     * Removes a listener if device no longer needs LicenseStatus updates
     */
    void removeListener(LicenseStatusListener listener);

    /***
     * Queues the task until the service has been started,
     * or runs it immediately if it already has been started
     */
    void runOrQueue(Runnable startupTask);

    /***
     * Starts the periodic status refresh and runs the queued tasks
     */
    void Start();

    /***
     * Stores a new license
     * @param license - license key bytes
     * @param signature - license signature bytes
     */
    void storeLicense(byte[] license, byte[] signature);

    /***
     * @return current license status
     */
    LicenseStatus getStatus();
}
