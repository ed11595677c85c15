package com.lanraria.quickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lanraria.R;
import com.lanraria.core.LicenseCheckActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuickstartActivityTest {
    private ActivityController<QuickstartActivity> quickstart;
    private ActivityController<LicenseCheckActivity> check;

    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : new ActivityController<?>[] {check, quickstart}) {
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /** The chain runs once the settings, loaded on an executor, reach the UI thread. */
    private static Intent awaitNextStarted(ShadowActivity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = activity.getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void firstRunShowsEulaThenWalksToTheNextPrompt() throws Exception {
        quickstart = Robolectric.buildActivity(QuickstartActivity.class).setup();
        Intent eula = awaitNextStarted(shadowOf(quickstart.get()));
        assertEquals(LicenseCheckActivity.class.getName(), eula.getComponent().getClassName());

        check = Robolectric.buildActivity(LicenseCheckActivity.class, eula).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lines = dialog.findViewById(R.id.listview);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        for (int i = 0; i < lines.getCount() && lines.getLastVisiblePosition() < lines.getCount() - 1; i++) {
            lines.scrollListBy(lines.getHeight() / 2);
        }
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(check.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(check.get()).getResultCode());
        assertFalse(LicenseDialog.isLicenseRequired(RuntimeEnvironment.getApplication()));

        quickstart.pause();
        shadowOf(quickstart.get()).receiveResult(eula, Activity.RESULT_OK, null);
        quickstart.resume();
        Intent next = awaitNextStarted(shadowOf(quickstart.get()));
        assertNotNull(next);
        assertEquals(AdbPairingTutorialActivity.class.getName(), next.getComponent().getClassName());
    }
}
