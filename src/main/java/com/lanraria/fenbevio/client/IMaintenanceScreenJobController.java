/*
 * Contract for switching a maintenance screen on and off around job sequences.
 */
package com.lanraria.fenbevio.client;

public interface IMaintenanceScreenJobController
{
    void Activate();

    void Deactivate();

    void JobSequenceDetected();

    void JobSequenceFailed();

    void UpdateStopConditionsOrDeactivate(boolean jobSequenceOnServer, boolean zeroClientThreads);

}
