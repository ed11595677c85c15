package events;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import events.StatusEvent.StatusEventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StatusEventTest {

    @Test
    public void storedValueReadsBackAsItsTypeAndUnknownIsRejected() {
        for (StatusEventType type : StatusEventType.values())
            assertSame(type, StatusEventType.fromValue(type.getValue()));
        assertThrows(IllegalArgumentException.class, () -> StatusEventType.fromValue(99));
    }

    @Test
    public void userAndAppEventsAreToldApart() {
        assertTrue(StatusEventType.isUserEvent(StatusEventType.UserIdle));
        assertFalse(StatusEventType.isAppEvent(StatusEventType.UserIdle));
        assertTrue(StatusEventType.isAppEvent(StatusEventType.AppIdle));
        assertFalse(StatusEventType.isUserEvent(StatusEventType.Boot));
        assertFalse(StatusEventType.isAppEvent(StatusEventType.Boot));
    }
}
