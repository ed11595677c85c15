/*
 * Declares a single Suspend call taking a Joda-Time Duration.
 */
package com.lanraria.fenbevio.jobs;

import org.joda.time.Duration;

public interface ISuspendNextJob {
    void Suspend(Duration duration);
}
