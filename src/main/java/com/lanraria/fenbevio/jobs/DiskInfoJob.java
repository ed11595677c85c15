/*
 * Job that sends a disk information command, built from the removable flag and the environment, to
 * the sender's address, and marks itself complete when the send succeeds.
 */
package com.lanraria.fenbevio.jobs;

import bolts.Continuation;
import bolts.Task;

import com.lanraria.objectmodel.system.Environment;
import com.lanraria.fenbevio.client.CommandException;

public class DiskInfoJob extends ClientJobBase {
    private final Environment environment;

    public static final String Name = "DiskInfo";

    public DiskInfoJob(Environment environment) {

        super(Name);
        this.environment = environment;
    }

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob suspender) throws JobException, CommandException {

        // Any value other than "true" in any case, for instance "no", turns the flag off; a
        // missing argument leaves it on.
        boolean removable = GetArgumentByName("removable", "true").equalsIgnoreCase("true");
        ClientCommandBase command = Connection.CommandFactory.DiskInfoClientCommand(removable, environment);
        // onSuccess runs only if the send succeeded; a fault or cancellation passes through to
        // ClientJobBase.Command's handler.
        return Connection.SendCommandAsync(command, GetSenderAddress()).onSuccess(new Continuation<Void, Boolean>() {
            public Boolean then(Task<Void> task) {
                // SetProgress caps this to 0xffff, so progress reads 65535.
                SetProgress(Integer.MAX_VALUE);
                SetState(JobExecutionState.Completed);
                return Boolean.TRUE;
            }
        });
    }

}
