/*
 * Declares what a client job exposes: its argument map, id and name, state, error, result and
 * progress, a state-change notifier, sender address and connection, two flags, and Command, which
 * takes a suspender and a JobCommands value and returns an asynchronous boolean.
 */
package com.lanraria.fenbevio.jobs;

import bolts.Task;

import com.lanraria.fenbevio.client.IClientCommandSender;

import java.util.Map;

import functional.Notifier1;

public interface IClientJob {
    Map<String, String> GetArguments();
    void SetArguments(Map<String, String> arguments);
    String GetJobIdx();
    void SetJobIdx(String jobIdx);
    String GetName();
    JobExecutionState GetState();
    String GetErrorMessage();
    int GetErrorCode();
    JobResult GetResult();
    int GetProgress();

    Notifier1<IClientJob> GetStateChangedEvent();
    String GetSenderAddress();
    void SetSenderAddress(String senderAddress);
    IClientCommandSender GetConnection();
    void SetConnection(IClientCommandSender connection);
    boolean IsUserJob();
    boolean IsMaintenanceScreenRequired();
    Task<Boolean> Command(ISuspendNextJob suspender, JobCommands jobCommand);
}
