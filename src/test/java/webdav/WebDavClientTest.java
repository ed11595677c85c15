package webdav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanraria.fenbevio.net.HttpClientHelper;
import com.lanraria.fenbevio.net.security.NetworkCredential;
import com.lanraria.fenbevio.webdav.TeamFolderServer;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebDavClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TeamFolderServer server;
    private WebDavClient client;

    @Before
    public void setUp() throws Exception {
        server = new TeamFolderServer(tmp.newFolder("team"), "guid:Guid", "peer");
        client = new WebDavClientImpl(HttpClientHelper.Create(new URI(server.getUrl()), false,
                new NetworkCredential("guid:Guid", "peer"), "file-sync"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadsListsResumesAndDeletes() throws Exception {
        String folder = server.getUrl() + "Media/";
        client.createDirectory(folder);
        File source = tmp.newFile("clip.txt");
        Files.write(source.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        client.put(folder + "clip.txt", source, null);

        List<WebDavResource> listing = client.list(folder);
        assertEquals(2, listing.size());
        assertTrue(listing.get(0).isDirectory());
        assertEquals("clip.txt", listing.get(1).getName());
        assertEquals("/Media/clip.txt", listing.get(1).getPath());

        try (InputStream rest = client.get(folder + "clip.txt", Collections.singletonMap("Range", "bytes=4-"))) {
            assertArrayEquals("456789".getBytes(StandardCharsets.UTF_8), rest.readAllBytes());
        }

        client.delete(folder + "clip.txt");
        assertFalse(client.exists(folder + "clip.txt"));
        try {
            client.get(folder + "clip.txt", null);
            fail();
        } catch (WebDavException e) {
            assertEquals(404, e.getStatusCode());
        }
    }
}
