/*
 * Base for remote client commands, holding a fixed name and version, the abstract hooks for the
 * payload and the result type, and a completion flag that ProcessResult sets. Dispose does nothing
 * here.
 */
package com.lanraria.fenbevio.jobs;

import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.net.IDisposable;

import java.lang.reflect.Type;

public abstract class ClientCommandBase implements IDisposable {

    public final String Name;

    /// Version of remote command.
    public final int Version;

    protected boolean isCompleted;

    public ClientCommandBase(String Name, int version) {
        this.Name = Name;
        Version = version;
    }

    public abstract ClientCommandData GetData();

    /// Returns a Type to deserialize the result.
    public abstract Type GetResultType();

    public boolean IsCompleted() {

        return isCompleted;
    }

    /**
     * The default ignores the result and only marks completion, so IsCompleted turns true after
     * the first result is processed.
     */
    public void ProcessResult(ClientCommandResult result) throws Exception {

        isCompleted = true;
    }

    @Override
    public String toString() {

        return Name;
    }

    @Override
    public void Dispose() {

    }
}
