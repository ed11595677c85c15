package com.lanraria.objectmodel.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanraria.objectmodel.Page;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    private static Intent shellRequest(Page page) {
        return page.startedServices().stream()
                .filter(i -> "com.lanraria.android.ShellService.ACTION_EXECUTE_COMMAND".equals(i.getAction())).findFirst().get();
    }

    @Test
    public void localeIsReadAndChangingItNeedsKnox() throws Exception {
        Page page = new Page();

        assertEquals(Locale.getDefault().getLanguage(), page.call("system.getLocaleLanguage"));
        assertEquals(Locale.getDefault().getCountry(), page.call("system.getLocaleCountry"));
        assertEquals("ex: class java.lang.UnsupportedOperationException", page.invoke("system.setLocale", "de", "DE").getString("error"));
    }

    @Test
    public void restartAsksTheRootShellToRebootWhichADeviceWithoutRootRefuses() throws Exception {
        Page page = new Page();
        page.startedServices();

        page.call("system.restart");

        Intent request = shellRequest(page);
        assertEquals("reboot now", request.getStringExtra("com.lanraria.android.ShellService.EXTRA_COMMAND_LINE"));
        assertTrue(request.getBooleanExtra("com.lanraria.android.ShellService.EXTRA_NEEDS_ROOT", false));
        page.runService(request);
        Page.waitUntil(() -> shadowOf(page.app).getBroadcastIntents().stream().anyMatch(reply -> reply.getIntExtra("com.lanraRia.android.shellService.SHELL_COMMAND_EXIT_CODE", 0) == 1
                && reply.getStringExtra("com.lanraRia.android.shellService.COMMAND_STDERR").contains("refused: -c reboot now")));
    }

    @Test
    public void shellCommandAnswersWithExitCodeAndOutput() throws Exception {
        Page page = new Page();
        page.startedServices();

        page.call("system.execute", "echo out; echo err >&2; exit 3", 5, false, 5000);
        page.runService(shellRequest(page));

        assertEquals("[null,3,\"out\\n\",\"err\\n\"]", page.awaitCallback(5).toString());
    }

    @Test
    public void screenIsCapturedToAFile() throws Exception {
        Page page = new Page();
        File file = new File(page.app.getCacheDir(), "screen.png");

        page.call("system.captureScreen", file.getPath(), 6, 40, 30, 90, "png", false);

        assertEquals(0, page.awaitCallback(6).length());
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
    }
}
