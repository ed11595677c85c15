package com.lanraria.fenbevio;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.GeoPosition;
import com.lanraria.configuration.data.Settings;
import com.lanraria.fenbevio.blackboard.BlackboardException;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.serialization.JsonTextSerializer;
import com.lanraria.util.Log;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

import app.fenbevio.util.BackgroundExecutor;

import validation.ArgumentChecks;

/**
 * Listens for location updates, logs positions when enabled, and publishes the resolved address as
 * JSON under blackboard key "CtS.GeoLocation".
 */
public class GeoLocationManager {

    private static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.GeoLocation");
    private BlackboardManagerInterface blackboardManager;
    private boolean disposed = false;
    private LocationManager locationManager;
    private Location lastLocation;
    private Geocoder geocoder;
    private Thread resolutionThread;
    private boolean newLocation;
    private LocationListener locationListener;
    private boolean sendLocationToServer;
    private boolean writeLog;
    private final Object syncRoot;
    private GeoAddress lastAddress;
    private final Log srLogger;
    /**
     * Latitude or longitude must move by more than 0.00015 degrees to count as a new position;
     * smaller jitter goes to the unchanged branch.
     */
    private static final double PROTECTION_DELTA = 0.00015;
    private boolean positionChanged;
    private int updateIntervalInSeconds;
    private DateTime lastWriteTime;
    private int numberOfPeriodsToWriteIfPositionDoesNotChange;

    public GeoLocationManager(Context context, BlackboardManagerInterface blackboardManager,
        Configurations configurations, Log srLogger) {
        disposed = false;
        // Starts at the epoch, so the first "unchanged position" check can never be blocked by a
        // missing timestamp.
        lastWriteTime = new DateTime(0);
        lastLocation = null;
        newLocation = false;
        resolutionThread = null;
        syncRoot = new Object();
        if (configurations == null)
            throw new ArgumentNullException("configurations");
        ArgumentChecks.checkNotNull(srLogger, "srLogger");

        this.srLogger = srLogger;
        this.blackboardManager = blackboardManager;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(context, Locale.ENGLISH);

        // The listener is registered later, when the settings arrive, not during construction.
        readConfigurationAndSetLocationListener(configurations);
    }

    /**
     * Turns null into "" so joined address parts never contain the text "null".
     */
    private String getString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Fallback address with coordinates only, used when geocoding returns nothing or throws.
     */
    private GeoAddress createAddressFromLocation(Location location) {
        GeoAddress geoAddress = new GeoAddress();
        geoAddress.latitude = location.getLatitude();
        geoAddress.longitude = location.getLongitude();
        return geoAddress;
    }

    /**
     * lastLocation only advances on a move beyond the delta, so slow drift is measured against the
     * last accepted position and is reported once it adds up past 0.00015.
     */
    private void onNewLocation(Location location) {
        Log.Debug("New geolocation notified");

        if (lastLocation == null
                || (Math.abs(lastLocation.getLatitude() - location.getLatitude()) > PROTECTION_DELTA)
                || (Math.abs(lastLocation.getLongitude() - location.getLongitude()) > PROTECTION_DELTA)) {
            lastWriteTime = DateTime.now();
            writeLogMessage(location);

            // Under syncRoot the resolution thread sees lastLocation and newLocation together, and
            // at most one thread is started.
            synchronized (syncRoot) {
                lastLocation = location;
                newLocation = true;
                // A running thread picks up this location on its next loop instead of a second
                // thread being started.
                if (resolutionThread == null)
                    StartAddressResolution();
            }
        } else {
            // Position unchanged: only log again after a number of update periods
            if ((DateTime.now().getMillis() - lastWriteTime.getMillis())
                    > (numberOfPeriodsToWriteIfPositionDoesNotChange * updateIntervalInSeconds * 1000)) {
                // With the minimum 120 s interval and 100 periods, the threshold is 100 * 120 *
                // 1000 = 12,000,000 ms, which is 200 minutes.
                lastWriteTime = DateTime.now();
                writeLogMessage(location);
            }
        }
    }

    /**
     * Must be called while holding syncRoot. Locations that arrive during a lookup collapse into
     * the latest one. The thread clears resolutionThread under the lock before it exits, so
     * onNewLocation can start a new one afterwards.
     */
    private void StartAddressResolution() {
        resolutionThread = new Thread(() -> {
            Location location;
            while (true) {
                synchronized (syncRoot) {
                    if (!newLocation) {
                        resolutionThread = null;
                        break;
                    }
                    location = lastLocation;
                    newLocation = false;
                }
                try {
                    Log.Debug("New machine location.");

                    // Geocoder lookups block, which is why they run here and not on the listener
                    // callback. Only the first result is used.
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses == null || addresses.isEmpty()) {
                        lastAddress = createAddressFromLocation(location);
                    } else {
                        lastAddress = new GeoAddress();
                        Address address = addresses.get(0);
                        // Missing parts become empty strings, so the result can hold a trailing or
                        // lone space.
                        lastAddress.city = getString(address.getLocality()) + " " + getString(address.getSubLocality());
                        lastAddress.longitude = address.getLongitude();
                        lastAddress.latitude = address.getLatitude();
                        lastAddress.country = address.getCountryName();
                        lastAddress.postalCode = address.getPostalCode();
                        lastAddress.street1 = getString(address.getThoroughfare()) + " " + getString(address.getSubThoroughfare());
                    }
                } catch (Exception ex) {
                    // On any failure the coordinates are still published.
                    lastAddress = createAddressFromLocation(location);

                    Log.Debug(ex, "Failed to resolve the machine address. Exception:" + ex.getMessage());
                }
                try {
                    String geoLocationJson = JsonTextSerializer.CreateDefault()
                            .Serialize(lastAddress);

                    blackboardManager.CmpNSetValue("CtS.GeoLocation", geoLocationJson);
                } catch (BlackboardException ex) {
                    Log.Debug(ex, "Failed to write in blackboard. Exception: {0}", ex.getMessage());
                }
            }
        }, "Geolocation resolution thread");
        resolutionThread.start();
    }

    /**
     * The callback hands its work to BackgroundExecutor, so these fields are set on another
     * thread.
     */
    private void readConfigurationAndSetLocationListener(Configurations configurations) {
        configurations.getSettings(new Configurations.ConfigurationListener() {
            @Override
            public void onError(Exception ex) {
                Log.Warn(ex, "Failed to read configuration. Exception: " + ex.getMessage());
            }

            @Override
            public void onLoaded(Settings value) {
                BackgroundExecutor.execute(() -> {
                    GeoPosition geoPositionConfigurations = value.getRemoteClient().getGeoPosition();
                    updateIntervalInSeconds = (int) geoPositionConfigurations.getUpdateIntervalInSeconds();
                    // Floor of 120 s; for example, a configured 30 becomes 120.
                    updateIntervalInSeconds = Math.max(120, updateIntervalInSeconds);
                    numberOfPeriodsToWriteIfPositionDoesNotChange = 100;
                    sendLocationToServer = geoPositionConfigurations.getUpdateLastPosition();
                    writeLog = geoPositionConfigurations.getEnableLogging();
                    // Prevents registering a listener when close() ran before the settings loaded.
                    if (!disposed) {
                        // No listener is registered when the position is neither sent nor logged.
                        if (sendLocationToServer || writeLog) {
                            setLocationListener();
                            Log.Info("Geolocation listener registered.");
                        }
                    }
                });
            }
        });
    }

    private void setLocationListener() {
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onNewLocation(location);
            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        };

        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        try {
            // The interval is converted to milliseconds. A minimum distance of 0 means updates are
            // driven by time only.
            locationManager.requestLocationUpdates(updateIntervalInSeconds * 1000, 0f, criteria, locationListener, null);
        } catch (IllegalArgumentException | SecurityException ex) {
            srLogger.recordWithProperties(30, "RemoteClient", 1022, "There is no geolocation provider available", null);
        }
    }

    /**
     * This only gates the log entry. The position is still published when sending is enabled.
     */
    private void writeLogMessage(Location location) {
        if (!writeLog)
            return;

        // A null Locale always gives '.' as the decimal separator. %g keeps 6 significant digits,
        // so 48.137154 prints as 48.1372.
        String messageText = String.format((Locale) null, "Geolocation: Latitude=%g, Longitude=%g, Provider='%s'.",
            location.getLatitude(), location.getLongitude(), location.getProvider());

        srLogger.recordWithProperties(20, "RemoteClient", 1022, messageText, null);
    }

    /**
     * A resolution thread that is already running still finishes its pending lookups.
     */
    public void close() {
        disposed = true;
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
        locationListener = null;
    }
}
