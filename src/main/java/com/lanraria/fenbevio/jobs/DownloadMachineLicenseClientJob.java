/*
 * Job that forces a license data exchange when a data source was given, then reports itself
 * Completed.
 */
package com.lanraria.fenbevio.jobs;

import bolts.Task;

import com.lanraria.fenbevio.datasource.LicenseDataSource;

public class DownloadMachineLicenseClientJob extends ClientJobBase {

    public static final String JobName = "DownloadSkl";

    private final LicenseDataSource licenseDataSource;

    public DownloadMachineLicenseClientJob(LicenseDataSource licenseDataSource) {

        super(JobName);
        this.licenseDataSource = licenseDataSource;
    }

    @Override
    protected Task<Boolean> RunMethod(ISuspendNextJob suspender) {

        // Without a source the job still completes, keeping its initial Success result.
        if (licenseDataSource != null) {
            licenseDataSource.ForceDataExchange();
        }
        SetState(JobExecutionState.Completed);
        return Task.forResult(true);
    }
}
