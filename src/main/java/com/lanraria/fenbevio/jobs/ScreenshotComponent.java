package com.lanraria.fenbevio.jobs;

import android.content.Context;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.common.eventbus.EventBus;
import com.lanraria.configuration.Configurations;
import com.lanraria.core.ShellExecutor;
import com.lanraria.util.Log;
import com.lanraria.util.ScreenshotManager;

/**
 * Registers the "Screenshot" job: it takes the whole screen through the root shell and sends it
 * with a ScreenCaptureClientCommand.
 */
public class ScreenshotComponent {

    public static final String JobName = "Screenshot";

    private final ScreenshotManager screenshotManager;
    private final ClientJobCreators jobCreators;
    private final IClientJobCreator jobCreator;

    public ScreenshotComponent(Context context, ClientJobCreators jobCreators, XmlJobManager jobManager,
                               ShellExecutor shellExecutor, Configurations configurations, EventBus eventBus, Log log) {
        if (jobCreators == null)
            throw new IllegalArgumentException("jobCreators is null");
        screenshotManager = new ScreenshotManager(context, shellExecutor);
        this.jobCreators = jobCreators;

        jobCreator = new IClientJobCreator() {
            @Override
            public IClientJob Create(String jobName) {
                return new ScreenshotJob(screenshotManager);
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[] { JobName };
            }

            @Override
            public Boolean IsSupported(String jobName) {
                return JobName.equals(jobName);
            }
        };
        jobCreators.add(jobCreator);
    }

    public void close() {
        jobCreators.remove(jobCreator);
    }

    /**
     * Arguments: format (png, jpeg, webp), quality, width/height of the image and width2/height2
     * of a thumbnail; 0 keeps the screen size or makes no thumbnail.
     */
    static class ScreenshotJob extends ClientJobBase {

        private final ScreenshotManager screenshotManager;

        ScreenshotJob(ScreenshotManager screenshotManager) {
            super(JobName);
            this.screenshotManager = screenshotManager;
        }

        @Override
        protected Task<Boolean> RunMethod(ISuspendNextJob suspender) {
            ScreenshotManager.ScreenshotRequest request = new ScreenshotManager.ScreenshotRequest();
            request.Format = GetArgumentByName("format", "jpeg", true);
            request.Quality = GetArgumentByName("quality", "80", true);
            request.Width = (int) GetArgumentByName("width", 0L);
            request.Height = (int) GetArgumentByName("height", 0L);
            request.Width2 = (int) GetArgumentByName("width2", 0L);
            request.Height2 = (int) GetArgumentByName("height2", 0L);

            final TaskCompletionSource<ScreenshotManager.ScreenshotInfo> captured = new TaskCompletionSource<>();
            screenshotManager.captureViaShell(request, captured::setResult);
            return captured.getTask().onSuccessTask(task -> {
                if (task.getResult() == null)
                    throw new JobException(GetName(), "The screenshot could not be taken.", 0, JobResult.JobException);
                ClientCommandBase command = Connection.CommandFactory.ScreenCaptureClientCommand(task.getResult());
                return Connection.SendCommandAsync(command, GetSenderAddress());
            }).onSuccess(task -> {
                SetState(JobExecutionState.Completed);
                return Boolean.TRUE;
            });
        }
    }
}
