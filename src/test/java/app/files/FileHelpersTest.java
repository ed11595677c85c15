package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.fenbevio.util.StorageLocations;
import app.fenbevio.util.ZipExtractor;
import app.io.DirectoryUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileHelpersTest {
	private static byte[] zip(String name, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	@Test
	public void unzipCopyMoveAndOpen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File root = StorageLocations.getFilesDir(context, "test");
		String unzipped = PathUtils.combinePath(root.getPath(), "/unzipped");
		ZipExtractor.extractZip(new ByteArrayInputStream(zip("docs/a.txt", "hello")), unzipped);

		File copy = new File(root, "copy");
		FileUtils.copyDirectory(new File(unzipped), copy, true, false, false);
		String moved = PathUtils.combinePath(root.getPath(), "moved");
		DirectoryUtils.renameDirectory(copy.getPath(), moved);

		assertFalse(DirectoryUtils.directoryExists(copy.getPath()));
		File movedFile = new File(moved, "docs/a.txt");
		assertEquals("a.txt", PathUtils.getFileName(movedFile.getPath()));
		try (InputStream in = new AssetFileOpener(context.getAssets()).open("file://" + movedFile.getPath())) {
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		try (InputStream in = new AssetFileOpener(context.getAssets()).open("file:///android_asset/defaultConfig.json")) {
			assertTrue(in.read() != -1);
		}
		FileUtils.deleteDirectory(root, true, false);
		assertFalse(root.exists());
	}

	@Test
	public void zipEntryLeavingTheDestinationIsRefused() throws Exception {
		File dest = Files.createTempDirectory("zip").toFile();
		try {
			ZipExtractor.extractZip(new ByteArrayInputStream(zip("../evil.txt", "x")), dest.getPath());
			fail();
		} catch (SecurityException expected) {
		}
		assertFalse(new File(dest.getParentFile(), "evil.txt").exists());
	}
}
