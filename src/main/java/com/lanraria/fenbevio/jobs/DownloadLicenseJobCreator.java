/*
 * Creator for the single job name "DownloadSkl". It builds a DownloadMachineLicenseClientJob
 * around whatever license data source was set beforehand.
 */
package com.lanraria.fenbevio.jobs;

import strings.StringUtils;

import com.lanraria.fenbevio.datasource.LicenseDataSource;

public class DownloadLicenseJobCreator implements IClientJobCreator {

    private LicenseDataSource licenseDataSource;

    @Override
    public IClientJob Create(String jobName) {

        if (StringUtils.equals(jobName, "DownloadSkl")) {

            // The source is read at creation time, so a job made before SetLicenseDataSource holds
            // null and skips the exchange.
            return new DownloadMachineLicenseClientJob(licenseDataSource);
        }
        return null;
    }

    @Override
    public String[] GetSupportedJobs() {

        return new String[]{"DownloadSkl"};
    }

    @Override
    public Boolean IsSupported(String jobName) {

        return StringUtils.equals(jobName, "DownloadSkl");
    }

    public void SetLicenseDataSource(LicenseDataSource licenseDataSource) {

        this.licenseDataSource = licenseDataSource;
    }
}
