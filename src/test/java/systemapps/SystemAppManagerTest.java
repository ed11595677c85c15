package systemapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.lanraria.configuration.ConfigurationsTest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPackageManager;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemAppManagerTest.Processes.class)
public class SystemAppManagerTest {
	/** As on a device, a killed background process leaves the list of running processes. */
	@Implements(ActivityManager.class)
	public static class Processes extends ShadowActivityManager {
		static final List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();

		@Implementation
		protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
			return new ArrayList<>(running);
		}

		@Implementation
		protected void killBackgroundProcesses(String packageName) {
			running.removeIf(process -> process.processName.equals(packageName));
		}
	}

	private static void install(ShadowPackageManager packages, String name) {
		ComponentName main = new ComponentName(name, name + ".Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
	}

	private static ActivityManager.RunningAppProcessInfo process(String name) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(name, 1, new String[] {name});
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		return process;
	}

	private static List<String> running() {
		return Processes.running.stream().map(process -> process.processName).collect(Collectors.toList());
	}

	@Test
	public void listsLaunchesAndClosesAllowedApps() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConfigurationsTest.writeSettings(app, "{data:{rows:[{fields:['security.allowedApps',['org.example.viewer','org.example.maps']]}]}}");
		app.onCreate(); // the app starts with these settings
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		install(packages, "org.example.viewer");
		install(packages, "org.example.other");
		SystemAppManager manager = RoboGuice.getInjector(app).getInstance(SystemAppManager.class);
		manager.refresh();
		Intent viewerLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.viewer");
		for (int i = 0; i < 100 && !manager.hasAllowedActivity(viewerLauncher); i++) {
			Thread.sleep(100);
		}

		List<SystemAppManager.AppEntry> apps = new ArrayList<>();
		manager.getLaunchableApps().forEach(apps::add);
		assertEquals(2, apps.size());
		SystemAppManager.AppEntry viewer = manager.findAppEntry("org.example.viewer");
		assertTrue(new File(Uri.parse(viewer.getIconUrl()).getPath()).isFile());

		manager.launchApp(viewer, new JSONObject());
		assertEquals("org.example.viewer", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

		Processes.running.addAll(List.of(process("org.example.viewer"), process("org.example.maps"), process("org.example.other")));
		manager.closeApp(viewer);
		assertEquals(List.of("org.example.maps", "org.example.other"), running());
		manager.closeSystemApps();
		assertEquals(List.of("org.example.other"), running());
	}
}
