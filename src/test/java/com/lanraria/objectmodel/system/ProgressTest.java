package com.lanraria.objectmodel.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import com.lanraria.objectmodel.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

    @Test
    public void progressDialogShowsItsProgressAndReportsCancel() throws Exception {
        Page page = new Page();

        int id = (Integer) page.call("system.progress.create", "Copying", "please wait", false, true, 9);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        page.call("system.progress.max", id, 200);
        assertEquals(200, page.call("system.progress.max", id));
        page.call("system.progress.hide", id);
        assertFalse(dialog.isShowing());
        page.call("system.progress.show", id);

        dialog.cancel();
        assertEquals("[]", page.awaitCallback(9).toString());
        page.call("system.progress.remove", id);
    }
}
