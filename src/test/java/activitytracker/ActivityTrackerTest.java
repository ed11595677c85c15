package activitytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.ConfigurationsTest;
import com.lanraria.events.UserTouchEvent;
import com.lanraria.objectmodel.Page;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {
	private final List<Object> events = new CopyOnWriteArrayList<>();

	@Subscribe
	public void onIdle(IdleStateChange change) {
		events.add("idle=" + change.isIdle());
	}

	@Subscribe
	public void onActive(ActiveStateChange change) {
		events.add("active=" + change.isActive());
	}

	@Test
	public void turnsIdleAfterTheConfiguredTimeAndResumesOnActivity() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConfigurationsTest.writeSettings(app, "{data:{rows:[{fields:['activityTracker.idleTimeoutInSeconds',2]}]}}");
		app.onCreate(); // the app starts with these settings
		Injector injector = RoboGuice.getInjector(app);
		EventBus bus = injector.getInstance(EventBus.class);
		bus.register(this);
		ConfigurationsTest.loadSettings(injector.getInstance(Configurations.class));
		injector.getInstance(DeactivatorRegistry.class).registerDefaults();
		ActivityTracker2 tracker = injector.getInstance(ActivityTracker2.class);
		tracker.setEnabledActivitySources(Set.of("screen-toggle", "touch"));
		// the tracker, there since the app's start, takes the settings it asked for then
		Page.waitUntil(() -> tracker.getIdleTimeout() == 2);

		bus.post(new UserTouchEvent(this));
		assertTrue(tracker.isActive());
		assertEquals(List.of("idle=false", "active=true"), events);

		for (int i = 0; i < 50 && !tracker.isIdle(); i++) {
			Thread.sleep(100);
		}
		assertEquals(List.of("idle=false", "active=true", "idle=true", "active=false"), events);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tracker.isActive());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(tracker.isActive());
		assertTrue(tracker.isIdle());
	}
}
