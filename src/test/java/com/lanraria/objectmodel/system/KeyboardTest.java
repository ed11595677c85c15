package com.lanraria.objectmodel.system;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.lanraria.objectmodel.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    @Test
    public void softKeyboardIsShownAndHidden() throws Exception {
        Page page = new Page();
        InputMethodManager imm = (InputMethodManager) page.activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        page.call("system.keyboard.show", true);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        page.call("system.keyboard.hide", true);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
