package com.lanraria.objectmodel.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanraria.objectmodel.Page;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {

    @Test
    public void fileIsWrittenListedCopiedRenamedReadAndRemoved() throws Exception {
        Page page = new Page();
        String dir = new File(page.app.getCacheDir(), "fs").getPath();

        page.call("io.filesystem.createDirectory", dir, 1);
        assertEquals("[null,\"\"]", page.awaitCallback(1).toString());
        page.call("io.filesystem.writeTextFile", dir + "/a.txt", "hello kiosk", false, 2);
        assertEquals("[\"\"]", page.awaitCallback(2).toString());
        page.call("io.filesystem.list", dir, 3);
        assertEquals("[null,[\"a.txt\"]]", page.awaitCallback(3).toString());
        page.call("io.filesystem.copy", dir + "/a.txt", dir + "/b.txt", 4);
        assertEquals("[null,\"\"]", page.awaitCallback(4).toString());
        page.call("io.filesystem.rename", dir + "/b.txt", dir + "/c.txt", 5);
        assertEquals("[null,\"\"]", page.awaitCallback(5).toString());
        page.call("io.filesystem.readTextFile", dir + "/c.txt", 6);
        assertEquals("[\"\",\"hello kiosk\"]", page.awaitCallback(6).toString());
        page.call("io.filesystem.remove", dir, 7);
        assertEquals("[null,\"\"]", page.awaitCallback(7).toString());
        assertEquals(false, page.call("io.filesystem.exists", dir));
    }

    @Test
    public void streamOpenedForWritingIsClosed() throws Exception {
        Page page = new Page();
        File file = new File(page.app.getCacheDir(), "log.txt");

        page.call("io.filesystem.openFile", file.getPath(), true, 1);
        int stream = page.awaitCallback(1).getInt(1);
        page.call("io.filesystem.fileClose", stream, 2);
        assertEquals("[null]", page.awaitCallback(2).toString());
    }

    @Test
    public void failuresAreAnsweredAsErrors() throws Exception {
        Page page = new Page();

        page.call("io.filesystem.remove", new File(page.app.getCacheDir(), "missing").getPath(), 1);
        assertFalse(page.awaitCallback(1).isNull(0));
        page.call("io.filesystem.fileClose", 42, 2);
        assertEquals("[\"file is not opened\"]", page.awaitCallback(2).toString());
    }
}
