package com.lanraria.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;

import com.lanraria.AndroidHost;
import com.lanraria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.ShadowAssetFolders.class, AndroidHost.ShadowGeolocationPermissions.class, AndroidHost.ShadowWebViewDatabase.class})
public class LanraRiaAppsActivityTest {

    @Test
    public void opensTheAppNamedInTheIntent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LanraRiaAppsActivity.class)
                .putExtra("guid", "29140CA4-CFD5-4008-A5E2-1E161EBA152C").putExtra("configuration", "{}");

        LanraRiaAppsActivity activity = Robolectric.buildActivity(LanraRiaAppsActivity.class, intent).setup().get();

        assertEquals(1, activity.launchedApps.size());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.appContainer)).getChildCount());
    }
}
