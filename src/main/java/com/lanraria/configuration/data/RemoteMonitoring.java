/*
 * Groups remote monitoring settings: a root URL, disabled log messages held as one string, a
 * maximum ping age, and flags for screencap use and a watchdog.
 */
package com.lanraria.configuration.data;

@SuppressWarnings("unused")
public class RemoteMonitoring {
    private String disabledLogMessages;
    private String httpTeamRootUrl;
    /**
     * A primitive long, so an absent maximum ping age reads as 0 rather than null; this class
     * fixes no unit for it.
     */
    private long maxPingAge;
    private boolean useScreencap;
    private boolean watchDogEnabled;

    public String getDisabledLogMessages() { return disabledLogMessages; }
    public String getHttpTeamRootUrl() { return httpTeamRootUrl; }
    public long getMaxPingAge() { return maxPingAge; }
    public boolean getUseScreencap() { return useScreencap; }
    public boolean getWatchDogEnabled() { return watchDogEnabled; }

    public void setDisabledLogMessages(String value) { this.disabledLogMessages = value; }
    public void setHttpTeamRootUrl(String value) { this.httpTeamRootUrl = value; }
    public void setMaxPingAge(long value) { this.maxPingAge = value; }
    public void setUseScreencap(boolean value) { this.useScreencap = value; }
    public void setWatchDogEnabled(boolean value) { this.watchDogEnabled = value; }
}
