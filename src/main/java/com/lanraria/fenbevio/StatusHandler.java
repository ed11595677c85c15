/*
 * Turns status events into remote log records and usage statistics. Events arrive through add or
 * the EventBus subscriber onStatusEvent, and each is first queued in the session event storage. It
 * is then routed by type: user events go to SendUserEvent, app events with a non-blank app name go
 * to processAppEvent, and everything else goes to logStatusEvent. The constructor also hooks a
 * listener onto the message log that counts navigation messages as statistics, and close detaches
 * it. sendStatus waits a bounded time for the storage queue to empty.
 */
package com.lanraria.fenbevio;

import strings.StringUtils;

import com.google.common.eventbus.Subscribe;
import events.StatusEvent;

import android.content.Context;

import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.client.SessionEventStorage;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.statistic.StatisticManager;
import com.lanraria.fenbevio.statistic.StatisticSample;
import com.lanraria.fenbevio.statistic.StatisticStreamNames;
import com.lanraria.util.Log;

import functional.Action1;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

import app.fenbevio.util.VersionNumber;

import validation.ArgumentChecks;

public class StatusHandler {

    private final SessionEventStorage storage;
    private final Log srLogger;
    private final BlackboardManagerInterface blackboardManager;
    private final StatisticManager statisticManager;
    private final Context context;
    private final ILogger diagnosticLogger;
    /**
     * Kept so close can remove the listener that the constructor adds.
     */
    private RemoteLogHandler messageLog;
    /**
     * An event handler for <see cref="RemoteLogHandler.MessageWritten" />.
     *
     * @param e The <see cref="LogMessage" /> that was written to the local log.
     */
    private Action1<RemoteLogHandler.LogMessage> MessageLog_MessageWritten = new Action1<RemoteLogHandler.LogMessage>() {
        @Override
        public void Handle(RemoteLogHandler.LogMessage e) {
            // Each type 1004 message from facility "LanraRia" counts as one navigation sample at
            // the message's time.
            if (e.type == 1004
                    && StringUtils.areEqual(e.facility, "LanraRia")) {
                statisticManager.AddData(StatisticStreamNames.GetAppNavigations("LanraRia"), new StatisticSample(e.time, 1));
            }
        }
    };
    private static final VersionNumber MinMaintenanceVersion = new VersionNumber(5, 2);

    /**
     * Only srLogger is checked explicitly, but loggerFactory and messageLog are dereferenced here,
     * so they must not be null either.
     */
    public StatusHandler(Context context, ILoggerFactory loggerFactory, Log srLogger,
                         StatisticManager statisticManager,
                         BlackboardManagerInterface blackboardManager, SessionEventStorage storage, RemoteLogHandler messageLog) {
        ArgumentChecks.notNull(srLogger, "srLogger");
        this.srLogger = srLogger;
        this.diagnosticLogger = loggerFactory.Create("RemoteClient.StatusHandler");
        this.statisticManager = statisticManager;
        this.context = context;
        this.blackboardManager = blackboardManager;
        this.storage = storage;
        this.messageLog = messageLog;
        // Registering here means each StatusHandler must be closed to stop receiving message-log
        // callbacks.
        messageLog.MessageWritten.addListener(MessageLog_MessageWritten);
    }

    /**
     * Reads the server version from blackboard key StC.Server.Version, which must hold a String,
     * and treats a missing value as version 3.0.
     */
    private VersionNumber GetServerVersion() {
        // Server version
        String serverVersionString = (String) blackboardManager.GetNValue("StC.Server.Version");

        if (serverVersionString != null) {
            return VersionNumber.parse(serverVersionString);
        } else {
            return new VersionNumber(3, 0);
        }
    }

    /**
     * Handles types that are neither user nor app events. Only the six listed types are logged, at
     * level 20 except 40 for EmergencyScreenStarted, and any other type returns without logging.
     * For example, MaintenanceModeStarted gives event 1026 with the text Maintenance mode started.
     */
    private void logStatusEvent(String appName, StatusEvent.StatusEventType eventType) {
        String description;
        int eventLevel = 20;
        String facility = "RemoteClient";
        int eventId = 0;

        switch (eventType) {
            case Boot:
                description = "Startup.";
                eventId = 6001;
                break;
            case Shutdown:
                description = "Shutdown.";
                eventId = 6002;
                break;
            case EmergencyScreenStarted:
                description = "Emergency screen started.";
                eventId = 1024;
                eventLevel = 40;
                break;
            case EmergencyScreenStopped:
                description = "Emergency screen stopped.";
                eventId = 1025;
                break;
            case MaintenanceModeStarted:
                description = "Maintenance mode started.";
                eventId = 1026;
                break;
            case MaintenanceModeStopped:
                description = "Maintenance mode stopped.";
                eventId = 1027;
                break;
            default:
                return;
        }


        Map<String, String> props = new HashMap<String, String>(1);

        // The Application property is added only for a non-empty name, so a Boot with no app name
        // is logged with an empty property map.
        if (!StringUtils.isEmpty(appName)) {
            props.put("Application", appName);
        }
        try {
            // The descriptions have no placeholder, so appName only reaches the log through the
            // property. Extra format arguments are ignored. A failure here is logged as a
            // warning.
            srLogger.recordWithProperties(eventLevel, facility, eventId, String.format(description, appName), props);
        } catch (Exception e) {
            diagnosticLogger.Warn(e, "StatusHandler: Failed to write a log message: {0}.", e.getMessage());
        }
    }

    /**
     * Logs an app lifecycle record when doLog is set and updates the LanraRia statistics streams.
     * AppClosed and AppCrashed share event id 7006 and differ only in level (20 vs 40) and the
     * crash counter. Types outside the five listed return before anything is written.
     */
    private void processAppEvent(DateTime time, String appName, StatusEvent.StatusEventType eventType, boolean doLog, int idleSeconds) {
        String description;
        int eventLevel = 20;
        String facility = "RemoteClient";
        int eventId = 0;

        switch (eventType) {
            case AppClosed:
                description = "Application closed [%s].";
                eventId = 7006;
                break;
            case AppCrashed:
                description = "Application terminated abnormally [%s].";
                eventId = 7006;
                eventLevel = 40;
                break;
            case AppIdle:
                // The inactivity wording is used only for a positive idleSeconds, and zero or a
                // negative value gives the short form.
                description = (idleSeconds > 0) ?
                        "Session end [%s] after %d seconds of inactivity." :
                        "Session end [%s].";
                eventId = 1006;
                break;
            case AppIdleResumed:
                description = "Session begin [%s].";
                eventId = 1007;
                break;
            case AppStarted:
                description = "Application started [%s].";
                eventId = 7005;
                break;
            default:
                return;
        }

        if (doLog) {
            try {
                Map<String, String> props = new HashMap<String, String>(2);
                props.put("Application", appName);
                if (eventType == StatusEvent.StatusEventType.AppIdle) {
                    props.put("IdleTime", Integer.toString(idleSeconds));
                }
                // Texts with one placeholder ignore the extra argument. For AppIdle with
                // idleSeconds 59, the text reads after 60 seconds while the IdleTime property
                // holds 59.
                srLogger.recordWithProperties(eventLevel, facility, eventId, String.format(description, appName, idleSeconds + 1), props);
            } catch (Exception e) {
                diagnosticLogger.Warn(e, "StatusHandler: Failed to write a log message: {0}.", e.getMessage());
            }
        }
        // Statistics are kept only for the app named "LanraRia". appName must not be null here.
        if (statisticManager != null && appName.equals("LanraRia")) {
            // With no default case, any other type writes no statistics. AppStarted and AppIdle
            // write the same pair, running true and usage false, and only AppIdleResumed opens a
            // session (count 1) and marks usage true.
            switch (eventType) {
                case AppStarted:
                    //Status(appname) = 1, Usage(appname) = stopped
                    statisticManager.AddData(StatisticStreamNames.GetAppRunning(appName), new StatisticSample(time, true));
                    statisticManager.AddData(StatisticStreamNames.GetAppUsage(appName), new StatisticSample(time, false));
                    break;
                case AppIdle:
                    //Status(appname) = 1, Usage(appname) = stopped
                    statisticManager.AddData(StatisticStreamNames.GetAppRunning(appName), new StatisticSample(time, true));
                    statisticManager.AddData(StatisticStreamNames.GetAppUsage(appName), new StatisticSample(time, false));
                    break;
                case AppIdleResumed:
                    //Status(appname) = 1, Usage(appname) = started
                    statisticManager.AddData(StatisticStreamNames.GetAppSessions(appName), new StatisticSample(time, 1));
                    statisticManager.AddData(StatisticStreamNames.GetAppRunning(appName), new StatisticSample(time, true));
                    statisticManager.AddData(StatisticStreamNames.GetAppUsage(appName), new StatisticSample(time, true));
                    break;
                case AppClosed:
                case AppCrashed:
                    //Status(appname) = 0, Usage(appname) = 0, Crashes(appname)++
                    statisticManager.AddData(StatisticStreamNames.GetAppRunning(appName), new StatisticSample(time, false));
                    statisticManager.AddData(StatisticStreamNames.GetAppUsage(appName), new StatisticSample(time, false));
                    // The crash stream gets one sample of 1 per AppCrashed, while a plain close
                    // adds nothing there.
                    if (eventType == StatusEvent.StatusEventType.AppCrashed) {
                        statisticManager.AddData(StatisticStreamNames.GetAppCrashes(appName), new StatisticSample(time, 1));
                    }
                    break;
            }
        }
    }

    /**
     * Logs one user-session record at level 20, facility RemoteClient and id 7002, always setting
     * the event name and IdleTime, even for non-idle events. The app name fills the User
     * placeholder, and unlisted types return without logging.
     */
    public void SendUserEvent(String appName, StatusEvent.StatusEventType eventType, int idleSeconds) {
        String message = null;

        switch (eventType) {
            case UserLogon:
                message = "[User: %s] The user has logged on to a session.";
                break;
            case UserLogoff:
                message = "[User: %s] The user has logged off from a session.";
                break;
            case UserLock:
                message = "[User: %s] The session has been locked.";
                break;
            case UserUnlock:
                message = "[User: %s] The session has been unlocked.";
                break;
            case UserIdle:
                message = "[User: %s] User is idle.";
                break;
            case UserIdleResumed:
                message = "[User: %s] User is not idle.";
                break;
            default:
                return;
        }

        Map<String, String> props = new HashMap<String, String>(1);
        props.put("Event", eventType.name());
        props.put("IdleTime", Integer.toString(idleSeconds));
        try {
            srLogger.recordWithProperties(20, "RemoteClient", 7002, String.format(message, appName), props);
        } catch (Exception e) {
            diagnosticLogger.Warn(e, "StatusHandler: Failed to write a log message: {0}.", e.getMessage());
        }
    }

    /**
     * Queues every event before routing it, so events that routing drops, such as app events with
     * a blank name, still reach the storage. User-event classification is tested before app-event
     * classification.
     */
    public void add(StatusEvent status) {
        diagnosticLogger.Debug("Got a status event {0}.", status);
        storage.Enqueue(status);
        if (StatusEvent.StatusEventType.isUserEvent(status.getType())) {
            SendUserEvent(status.getAppName(), status.getType(), status.getIdleSeconds());
        } else if (StatusEvent.StatusEventType.isAppEvent(status.getType())) {
            if (!StringUtils.isBlank(status.getAppName())) {
                processAppEvent(status.getTime(), status.getAppName(), status.getType(), true, status.getIdleSeconds());
            }
        } else {
            logStatusEvent(status.getAppName(), status.getType());
        }
    }

    public void close() {
        messageLog.MessageWritten.removeListener(MessageLog_MessageWritten);
    }

    /**
     * A Guava EventBus that this handler is registered with calls this for each posted
     * StatusEvent, and it simply delegates to add.
     */
    @Subscribe
    public void onStatusEvent(StatusEvent status) {
        add(status);
    }

    /**
     * Polls the storage up to five times at 500 ms intervals, so it waits at most about 2.5
     * seconds. For example, if the queue empties during the second sleep, it returns true after
     * about one second, and it returns false when items remain.
     */
    public boolean sendStatus() {
        int counter = 5;
        while (!storage.IsEmpty()) {
            if (counter <= 0) break;
            counter--;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and leaves the thread's interrupt flag set.
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        return storage.IsEmpty();
    }
}
