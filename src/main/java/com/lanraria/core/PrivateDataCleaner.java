package com.lanraria.core;

import com.lanraria.configuration.data.Settings;

/**
 * Clears web, app and device data on logout or wipe; isReady reports progress.
 */
public interface PrivateDataCleaner {

    /**
     * Deletes private data according to what is in configuration.
     * This method does *not* check settings.
     */
    void reset();

    /**
     * Save deletion configuration from settings
     * @param settings current settings
     */
    void applySettings(Settings settings);

    /**
     * Returns false while a reset is in progress, true otherwise.
     */
    boolean isReady();

    /**
     * Wipes all private data regardless of the configuration.
     */
    void wipeData();

    /**
     * Deletes the selected categories of private data.
     */
    void deletePrivateData(boolean deleteWebStorage, boolean deleteCookies, boolean deleteEverythingElse);
}
