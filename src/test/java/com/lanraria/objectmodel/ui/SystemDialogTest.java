package com.lanraria.objectmodel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanraria.R;
import com.lanraria.objectmodel.Page;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SystemDialogTest {

    @Test
    public void dialogShowsItsTextsAndReportsTheButtonPressed() throws Exception {
        Page page = new Page();
        JSONObject options = new JSONObject().put("title", "Update").put("message", "Restart now?")
                .put("buttons", new JSONObject().put("confirm", "Yes"));

        page.call("ui.systemDialog.show", options, 4);
        ShadowWindowManagerImpl windows = Shadow.extract(page.app.getSystemService(Context.WINDOW_SERVICE));
        List<View> shown = windows.getViews();
        View dialog = shown.get(shown.size() - 1);
        assertEquals("Restart now?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        TextView yes = dialog.findViewById(R.id.button1);
        assertEquals("Yes", yes.getText().toString());
        yes.performClick();

        assertEquals("[\"confirm\"]", page.awaitCallback(4).toString());
        assertTrue(!windows.getViews().contains(dialog));
    }
}
