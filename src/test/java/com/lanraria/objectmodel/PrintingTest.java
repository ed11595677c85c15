package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintingTest.ShadowPrintManager.class)
public class PrintingTest {

    /** The device's print spooler: it takes the job and reports it done. */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        @RealObject PrintManager manager;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            PrintJobInfo info = new PrintJobInfo();
            info.setId(new PrintJobId());
            info.setLabel(name);
            info.setCopies(1);
            info.setAttributes(attributes);
            info.setState(PrintJobInfo.STATE_COMPLETED);
            return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, manager));
        }
    }

    @Test
    public void printedJobReportsItsInfo() throws Exception {
        Page page = new Page();
        File pdf = new File(page.app.getCacheDir(), "menu.pdf");

        int job = (Integer) page.call("printing.printPdf", pdf.getPath(), "Menu");
        JSONObject info = (JSONObject) page.call("printing.info", job);
        assertEquals("Menu", info.getString("label"));
        assertEquals(PrintJobInfo.STATE_COMPLETED, info.getInt("state"));
        assertEquals(0, info.getJSONObject("attributes").getInt("colorMode"));
    }
}
