package com.lanraria.fenbevio.blackboard;

import android.content.Context;

import com.lanraria.fenbevio.client.ServiceLocator;
import com.lanraria.fenbevio.jobs.ChangeConfigParamClientJob;
import com.lanraria.fenbevio.jobs.ClientJobCreators;
import com.lanraria.fenbevio.jobs.IClientJob;
import com.lanraria.fenbevio.jobs.IClientJobCreator;
import com.lanraria.fenbevio.jobs.SynchronizeBlackboardJob;
import com.lanraria.objectmodel.system.Environment;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Makes the blackboard manager known to the client: registers it in the service locator, adds the
 * blackboard jobs and removes expired values once a minute, which tells the handlers.
 */
public class BlackboardComponent {

    private final BlackboardManagerInterface manager;
    private final ClientJobCreators jobCreators;
    private final IClientJobCreator jobCreator;
    private final ScheduledFuture<?> expiration;

    public BlackboardComponent(Context context, ScheduledThreadPoolExecutor scheduler, ClientJobCreators jobCreators,
                               BlackboardManagerInterface blackboardManager, ServiceLocator serviceLocator, final Environment environment) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (blackboardManager == null) {
            throw new IllegalArgumentException("blackboardManager is null");
        }
        this.manager = blackboardManager;
        serviceLocator.Register(BlackboardManagerInterface.class, blackboardManager);

        this.jobCreators = jobCreators;
        this.jobCreator = new IClientJobCreator() {
            @Override
            public Boolean IsSupported(String jobName) {
                return SynchronizeBlackboardJob.Name.equals(jobName) || ChangeConfigParamClientJob.Name.equals(jobName);
            }

            @Override
            public IClientJob Create(String jobName) {
                if (SynchronizeBlackboardJob.Name.equals(jobName)) {
                    return new SynchronizeBlackboardJob(manager);
                }
                return ChangeConfigParamClientJob.Name.equals(jobName) ? new ChangeConfigParamClientJob(manager, environment) : null;
            }

            @Override
            public String[] GetSupportedJobs() {
                return new String[]{SynchronizeBlackboardJob.Name, ChangeConfigParamClientJob.Name};
            }
        };
        jobCreators.add(this.jobCreator);

        this.expiration = scheduler.scheduleWithFixedDelay(() -> {
            try (BlackboardInterface blackboard = manager.Get(null)) {
                blackboard.RemoveExpired();
            }
        }, 1, 1, TimeUnit.MINUTES);
    }

    public void close() {
        this.expiration.cancel(false);
        this.jobCreators.remove(this.jobCreator);
    }

    public BlackboardManagerInterface getManager() {
        return this.manager;
    }
}
