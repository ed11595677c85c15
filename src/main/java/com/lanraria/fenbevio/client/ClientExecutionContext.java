/*
 * Extends the security context with the job manager and job creator, storing both as given without
 * null checks.
 */
package com.lanraria.fenbevio.client;

import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.jobs.IClientJobCreator;
import com.lanraria.fenbevio.jobs.IClientJobManager;
import com.lanraria.fenbevio.net.security.SecurityContext;

@SuppressWarnings({"Annotator"})
public class ClientExecutionContext extends SecurityContext {

    // ClientFullProcessor reads these to build its job executor and to look up and remove finished
    // jobs.
    public final IClientJobManager JobManager;
    public final IClientJobCreator JobCreator;

    private ClientConnection connection;

    public ClientExecutionContext(final ILoggerFactory loggerFactory, IClientJobCreator jobCreator, IClientJobManager clientJobManager) {
        super(loggerFactory);

        JobManager = clientJobManager;
        JobCreator = jobCreator;
    }



    @Override
    public String toString() {
        return "WebSockets.ClientExecutionContext";
    }

}
