package com.lanraria.fenbevio.jobs;

import bolts.Task;

import com.lanraria.fenbevio.VncServer;

/**
 * Lets the VNC server connect out to the viewer named by "host" and "port" (default 5500).
 */
public class StartVncSessionClientJob extends ClientJobBase {

    public static final String JobName = "StartVncSession";

    private final VncServer vncServer;

    public StartVncSessionClientJob(VncServer vncServer) {
        super(JobName);
        if (vncServer == null)
            throw new IllegalArgumentException("vncServer is null");
        this.vncServer = vncServer;
    }

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob suspender) throws JobException {
        String host = GetArgumentByName("host", null, true);
        if (host == null || host.isEmpty())
            throw new JobException(this, "Argument 'host' missing.", JobResult.IncompleteJobInfo);
        long port = GetArgumentByName("port", 5500L);

        if (!vncServer.StartSession(host, (int) port))
            throw new JobException(this, "The VNC session to " + host + ":" + port + " could not be started.", JobResult.JobException);

        SetState(JobExecutionState.Completed);
        return Task.forResult(Boolean.TRUE);
    }
}
