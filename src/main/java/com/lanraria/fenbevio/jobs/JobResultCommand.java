package com.lanraria.fenbevio.jobs;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.net.jsonrpc.NextJobResult;

import java.lang.reflect.Type;

/**
 * Reports the result of a job that ended after the server's executeJob call was answered. The
 * job's state is copied when the command is created.
 */
public class JobResultCommand extends ClientCommandBase {

    public static final String MethodName = "sendJobResult";

    private final NextJobResult result;

    public JobResultCommand(IClientJob job) {
        super(MethodName, 1);
        if (job == null)
            throw new IllegalArgumentException("job is null");
        result = NextJobResult.FromClientJob(job);
    }

    @Override
    public ClientCommandData GetData() {
        return new ClientCommandData(MethodName, result);
    }

    @Override
    public Type GetResultType() {
        return new TypeToken<ClientCommandResult>() {}.getType();
    }
}
