package com.lanraria.fenbevio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.joda.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskToolsTest {

    @Test
    public void withTimeoutPassesTheResultOnOrFailsWithTimeout() throws Exception {
        Task<Integer> done = TaskTools.WithTimeout(Task.forResult(7), Duration.standardSeconds(5));
        assertTrue(done.waitForCompletion(2, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(7), done.getResult());

        Task<Integer> stuck = TaskTools.WithTimeout(new TaskCompletionSource<Integer>().getTask(), Duration.millis(50));
        assertTrue(stuck.waitForCompletion(2, TimeUnit.SECONDS));
        assertTrue(stuck.getError() instanceof TimeoutException);
    }
}
