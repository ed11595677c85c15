/*
 * Hosts apps opened by intents that carry a "guid" extra. Each intent looks up the manifest by
 * guid, builds an AppConfig from the "configuration" extra and launches it through AppManager,
 * keeping each App so onDestroy can close it. Touches and back presses become UserTouchEvent and
 * BackEvent posts on the bus, and each lifecycle callback is reported to AppManager before the
 * superclass runs.
 */
package com.lanraria.core;

import com.google.common.eventbus.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.google.inject.Inject;
import com.lanraria.R;
import com.lanraria.apps.App;
import com.lanraria.apps.AppConfig;
import com.lanraria.apps.AppManager;
import com.lanraria.apps.AppManifest;
import com.lanraria.apps.AppManifests;
import com.lanraria.configuration.Configurations;
import com.lanraria.events.BackEvent;
import com.lanraria.events.UserTouchEvent;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivity;

public class LanraRiaAppsActivity extends RoboActivity {

    @Inject
    ActivityHolder activityProvider;

    @Inject
    AppManager appManager;

    @Inject
    AppManifests appManifests;

    @Inject
    Configurations configurations;

    @Inject
    EventBus eventBus;

    /**
     * Filled by onNewIntent and emptied in onDestroy after each app is closed.
     */
    List<App> launchedApps;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Posts on every touch, moves included, before normal dispatch, and keeps the superclass
        // result.
        eventBus.post(new UserTouchEvent(this));
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {

        // The superclass is not called, so back never finishes the activity here; posting the
        // event is the only effect.
        eventBus.post(new BackEvent(this));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the onNewIntent call below, which adds to it.
        launchedApps = new ArrayList<>();

        activityProvider.setActivity(this);
        setContentView(R.layout.lanraria_main);
        // The intent that creates the activity opens its app as later ones do.
        if (getIntent().hasExtra("guid")) {
            onNewIntent(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (App app : launchedApps) {
            appManager.close(app);
        }
        launchedApps.clear();
        eventBus.unregister(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A missing extra yields null, and that null passes to getByGuid and AppConfig unchanged.
        String guid = intent.getStringExtra("guid");
        String vdir = intent.getStringExtra("configuration");
        AppManifest manifest = appManifests.getByGuid(guid);

        AppConfig config = new AppConfig(vdir, "app", manifest, false, null);

        App app = appManager.launch(manifest, config, null, false);

        // Every launch is recorded, so repeated intents for one guid add separate entries, each
        // closed in onDestroy.
        launchedApps.add(app);

        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        // AppManager hears of the pause before the superclass handles it; resume, start and stop
        // follow the same order.
        appManager.handleActivityPausedEvent();
        super.onPause();
    }

    @Override
    protected void onResume() {
        appManager.handleActivityResumedEvent();
        super.onResume();
    }

    @Override
    protected void onStart() {
        appManager.handleActivityStartedEvent();
        super.onStart();
    }

    @Override
    protected void onStop() {
        appManager.handleActivityStoppedEvent();
        super.onStop();
    }
}
