/*
 * Turns a maintenance screen on while the server runs a job sequence and off again after it ends.
 * JobSequenceDetected switches the screen on once and records the time. Repeated calls to
 * UpdateStopConditionsOrDeactivate keep it on while the server reports a sequence. They switch it
 * off when the client has no busy threads or the last touch is older than offDelay. A failed
 * sequence stops this until the next detection; Activate and Deactivate force the screen
 * regardless.
 */
package com.lanraria.fenbevio.client;

import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.jobs.MaintenanceManager;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import validation.ArgumentChecks;

public class MaintenanceScreenJobController implements IMaintenanceScreenJobController
{
    private final MaintenanceManager maintenanceScreenManager;

    private ILogger Log;
    /**
     * Set only by Touch and read only while isMaintenanceModeOnForJobSequence is true, which
     * JobSequenceDetected sets just before touching, so it is never null when read.
     */
    private DateTime lastAccessTimeUtc;
    private Duration offDelay;

    private boolean isMaintenanceModeOnForJobSequence;
    private boolean isJobRequiredMaintenanceModeFailed;

    /**
     * Clears only the failed flag; the job-sequence mode flag is left as it is.
     */
    private void Reset()
    {
        isJobRequiredMaintenanceModeFailed = false;
    }

    private void Touch()
    {
        lastAccessTimeUtc = DateTime.now();
    }

    public MaintenanceScreenJobController(MaintenanceManager maintenanceScreenManager,
                                          ILogger log)
    {
        this(maintenanceScreenManager, log, Duration.standardMinutes(2));
    }

    public MaintenanceScreenJobController(MaintenanceManager maintenanceScreenManager,
                                          ILogger log,
                                          Duration screenOffDelayAfterLastSync)
    {
        ArgumentChecks.requireNonNull(maintenanceScreenManager, "maintenanceScreenManager");

        this.Log = log;
        this.maintenanceScreenManager = maintenanceScreenManager;
        this.offDelay = screenOffDelayAfterLastSync;
    }

    public void Activate()
    {
        Reset();
        maintenanceScreenManager.Activate();
        Log.Info("MaintenanceScreenJobController: maintenance screen (forced) ON");
    }

    public void Deactivate()
    {
        Reset();
        maintenanceScreenManager.Deactivate();
        Log.Info("MaintenanceScreenJobController: maintenance screen (forced) OFF");
    }

    public void JobSequenceDetected()
    {
        Log.Trace("MaintenanceScreenJobController:JobSequenceDetected - mode was ON: {0}.", isMaintenanceModeOnForJobSequence);

        // A new sequence after a failure re-enables the automatic turn-off.
        isJobRequiredMaintenanceModeFailed = false;
        if (!isMaintenanceModeOnForJobSequence)
        {
            isMaintenanceModeOnForJobSequence = true;
            maintenanceScreenManager.Activate();
            Log.Info("MaintenanceScreenJobController: maintenance screen ON");
        }

        Touch();
    }

    public void JobSequenceFailed()
    {
        isJobRequiredMaintenanceModeFailed = true;
        // The screen is not switched off here, and later updates leave it alone until the next
        // detected sequence.
        isMaintenanceModeOnForJobSequence = false;
        Log.Info("MaintenanceScreenJobController: job sequence failed.");
    }

    public void UpdateStopConditionsOrDeactivate(boolean jobSequenceOnServer, boolean noThreadsInProcessorOnClient)
    {
        Log.Trace("MaintenanceScreenJobController:UpdateStopConditionsOrDeactivate - mode ON: {2}, sequence found: {0}, failed mode: {1}.",
                jobSequenceOnServer, isJobRequiredMaintenanceModeFailed, isMaintenanceModeOnForJobSequence);

        // we need to wait for any next job from the server in maintenance mode
        if (!isJobRequiredMaintenanceModeFailed && isMaintenanceModeOnForJobSequence)
        {
            if (jobSequenceOnServer)
            {
                // postpone the turn off: the screen goes away only after offDelay without a job sequence on the server
                Touch();
                return;
            }

            // With the default two-minute delay and busy threads, a touch at time t then an update
            // at t plus 90 seconds keeps the screen; at t plus 121 seconds it goes off. Comparing
            // epoch milliseconds keeps this independent of time zone.
            if (noThreadsInProcessorOnClient || lastAccessTimeUtc.getMillis()+offDelay.getMillis() < DateTime.now().getMillis())
            {
                // Cleared before Deactivate, so a failing Deactivate is not retried by later
                // updates.
                isMaintenanceModeOnForJobSequence = false;

                Log.Info("MaintenanceScreenJobController: maintenance screen expired. Taking away.");

                try
                {
                    maintenanceScreenManager.Deactivate();
                    Log.Info("MaintenanceScreenJobController: maintenance screen OFF");
                }
                catch (final Throwable ex)
                {
                    Log.Info(ex, "MaintenanceScreenJobController: failed to turn OFF the maintenance screen. Exception: ", ex.getMessage());
                }
            }
        }
    }
}
