package com.lanraria.fenbevio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.ConfigurationsTest;
import com.lanraria.core.AppResourcesImpl;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.RestartDetector;
import com.lanraria.events.AsyncEventLogger;
import com.lanraria.fenbevio.blackboard.BlackboardManager;
import com.lanraria.util.Log;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoLocationManagerTest {

    @Test
    public void aLocationUpdateIsWrittenToTheBlackboard() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ConfigurationsTest.writeSettings(context, "{\"data\":{\"rows\":[{\"fields\":[\"remoteClient.geoPosition.updateLastPosition\",true]}]}}");
        Log log = new Log(new AsyncEventLogger());
        ContextProvider contextProvider = new ContextProvider(context);
        BlackboardManager blackboard = new BlackboardManager(context);
        new GeoLocationManager(context, blackboard, new Configurations(log, Executors.newSingleThreadExecutor(),
                new AppResourcesImpl(contextProvider), contextProvider, new RestartDetector(context)), log);

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 100 && blackboard.GetNValue("CtS.GeoLocation") == null; i++) {
            for (String provider : locationManager.getAllProviders()) {
                Location location = new Location(provider);
                location.setLatitude(52.5163);
                location.setLongitude(13.3777);
                location.setTime(System.currentTimeMillis());
                shadowOf(locationManager).simulateLocation(location);
            }
            Thread.sleep(100);
        }
        String written = blackboard.GetNValue("CtS.GeoLocation");
        assertTrue(written, written.contains("52.5163") && written.contains("13.3777"));
    }
}
