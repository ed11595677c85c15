/*
 * Collects security settings. These are switches for external apps, insecure HTTP authentication,
 * auto lock, home screen and lock screen. They also include lists of allowed apps and of URLs for
 * geolocation and permanent cookies, and nested Knox and ObjectModelAccess settings.
 */
package com.lanraria.configuration.data;

import java.util.List;

@SuppressWarnings("unused")
public class Security {
    /**
     * The six boolean switches default to false, so both allow flags and all three disable flags
     * start off until set.
     */
    private boolean allowExternalApps;
    private boolean allowInsecureHttpAuth;
    /**
     * The three lists are stored by reference and stay null when unset, so readers must check for
     * null before iterating.
     */
    private List<String> allowedApps;
    private boolean disableAutoLock;
    private boolean disableHomeScreen;
    private boolean disableLockScreen;
    private List<String> geolocationUrls;
    /**
     * Nested settings objects start null and are replaced, not merged, by their setters.
     */
    private Knox knox;
    private ObjectModelAccess objectModelAccess;
    private List<String> permanentCookieUrls;

    public boolean getAllowExternalApps() { return allowExternalApps; }
    public boolean getAllowInsecureHttpAuth() { return allowInsecureHttpAuth; }
    public List<String> getAllowedApps() { return allowedApps; }
    public boolean getDisableAutoLock() { return disableAutoLock; }
    public boolean getDisableHomeScreen() { return disableHomeScreen; }
    public boolean getDisableLockScreen() { return disableLockScreen; }
    public List<String> getGeolocationUrls() { return geolocationUrls; }
    public Knox getKnox() { return knox; }
    public ObjectModelAccess getObjectModelAccess() { return objectModelAccess; }
    public List<String> getPermanentCookieUrls() { return permanentCookieUrls; }

    public void setAllowExternalApps(boolean value) { this.allowExternalApps = value; }
    public void setAllowInsecureHttpAuth(boolean value) { this.allowInsecureHttpAuth = value; }
    public void setAllowedApps(List<String> value) { this.allowedApps = value; }
    public void setDisableAutoLock(boolean value) { this.disableAutoLock = value; }
    public void setDisableHomeScreen(boolean value) { this.disableHomeScreen = value; }
    public void setDisableLockScreen(boolean value) { this.disableLockScreen = value; }
    public void setGeolocationUrls(List<String> value) { this.geolocationUrls = value; }
    public void setKnox(Knox value) { this.knox = value; }
    public void setObjectModelAccess(ObjectModelAccess value) { this.objectModelAccess = value; }
    public void setPermanentCookieUrls(List<String> value) { this.permanentCookieUrls = value; }
}
