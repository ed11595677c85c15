package com.lanraria.objectmodel.io;

import static org.junit.Assert.assertEquals;

import com.lanraria.objectmodel.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipTest {

    @Test
    public void zipFileIsUnpacked() throws Exception {
        Page page = new Page();
        File zip = new File(page.app.getCacheDir(), "content.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pages/start.html"));
            out.write("<p>hi</p>".getBytes(StandardCharsets.UTF_8));
        }
        File target = new File(page.app.getCacheDir(), "unpacked");

        page.call("io.zip.unzip", zip.getPath(), target.getPath(), 3);

        assertEquals("[true,\"\"]", page.awaitCallback(3).toString());
        assertEquals("<p>hi</p>", new String(Files.readAllBytes(new File(target, "pages/start.html").toPath()), StandardCharsets.UTF_8));
    }
}
