package com.esotericsoftware.wildcard;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void globAndRegexSelectEntriesBelowADirectory() throws Exception {
        File root = tmp.getRoot();
        tmp.newFile("a.txt");
        tmp.newFile("b.log");
        tmp.newFolder("sub", "deeper");
        tmp.newFile("sub/c.txt");
        tmp.newFile("sub/deeper/d.txt");
        String dir = root.getPath();

        assertEquals(Arrays.asList("a.txt"), new Paths().glob(dir, "*.txt").getRelativePaths());
        assertEquals(Arrays.asList("a.txt", "b.log", "sub"), new Paths().glob(dir, "*").getRelativePaths());
        assertEquals(Arrays.asList("a.txt", "b.log"), new Paths().glob(dir, "*").filesOnly().getRelativePaths());
        assertEquals(Arrays.asList("a.txt", "sub/c.txt", "sub/deeper/d.txt"),
                new Paths().glob(dir, "**/*.txt").getRelativePaths());
        assertEquals(Arrays.asList("sub/c.txt"), new Paths().regex(dir, "([^/]*/)*c\\.txt").getRelativePaths());

        Iterator<String> full = new Paths().glob(dir, "sub/?.txt").iterator();
        assertEquals(new File(root, "sub/c.txt").getPath(), full.next());
    }
}
