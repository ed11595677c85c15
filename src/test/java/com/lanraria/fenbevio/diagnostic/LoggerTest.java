package com.lanraria.fenbevio.diagnostic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.fenbevio.util.StorageLocations;

import com.google.gson.Gson;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.LoggingConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void writesRollsOverAndReloadsConfig() throws Exception {
		// Earlier tests in this JVM may have set up logging under their own, since deleted, folders.
		LoggerConfig.setInstance(null);
		LoggerFactory.reloadAll();
		ILogger log = LoggerFactory.RemoteClient.Create("Test.Logger");
		File logs = StorageLocations.getDataDir("Logs");
		File logFile = new File(logs, "RemoteClient.log");

		log.Info("written {0}", 1);
		log.Debug("hidden {0}", 2);
		assertTrue(read(logFile).contains("written 1"));
		assertFalse(read(logFile).contains("hidden 2"));

		File configFile = new File(logs, "logging.config");
		Gson gson = Configurations.createGson();
		LoggingConfig config = gson.fromJson(read(configFile), LoggingConfig.class);
		config.setLevel(10);
		config.setMaxSize(1);
		Files.write(configFile.toPath(), gson.toJson(config).getBytes(StandardCharsets.UTF_8));
		configFile.setLastModified(configFile.lastModified() + 10000);
		for (int i = 0; i < 120 && !log.IsDebugEnabled(); i++) {
			Thread.sleep(100);
		}
		log.Debug("shown {0}", 3);
		assertTrue(read(logFile).contains("shown 3"));

		String line = new String(new char[1024]).replace('\0', 'x');
		for (int i = 0; i < 1100; i++) {
			log.Info(line);
		}
		assertTrue(read(new File(logs, "RemoteClient.log.1")).contains("written 1"));
	}
}
