package com.lanraria.fenbevio.jobs;

import android.content.Context;

import bolts.Task;

import com.lanraria.fenbevio.client.ClientRegistration;

/**
 * Sends the machine info to the server again.
 */
public class MachineInfoJob extends ClientJobBase {

    public static final String Name = "MachineInfo";

    private final Context context;
    private final ClientRegistration registration;

    public MachineInfoJob(Context context, ClientRegistration registration) {
        super(Name);
        this.context = context;
        this.registration = registration;
    }

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob suspender) {
        ClientCommandBase command = Connection.CommandFactory.MachineInfoClientCommand(context, registration);
        return Connection.SendCommandAsync(command, GetSenderAddress()).onSuccess(task -> {
            SetState(JobExecutionState.Completed);
            return Boolean.TRUE;
        });
    }
}
