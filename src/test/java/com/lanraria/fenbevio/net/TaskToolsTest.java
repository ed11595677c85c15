package com.lanraria.fenbevio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bolts.CancellationTokenSource;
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

    /**
     * A stopping bus cancels its stop token while another thread may close a finished request's linked source (the
     * earlier registration here stands for it): the cancel still reaches every open linked source.
     */
    @Test
    public void linkedSourceClosedWhileItsTokenIsCancelledLeavesTheCancelWhole() {
        CancellationTokenSource stop = new CancellationTokenSource();
        CancellationTokenSource[] finished = new CancellationTokenSource[1];
        stop.getToken().register(() -> finished[0].close());
        finished[0] = LinkedCancellationTokenSource.CreateLinkedTokenSource(stop.getToken(), new CancellationTokenSource().getToken());
        CancellationTokenSource open = LinkedCancellationTokenSource.CreateLinkedTokenSource(new CancellationTokenSource().getToken(), stop.getToken());

        stop.cancel();
        assertTrue(open.isCancellationRequested());
    }
}
