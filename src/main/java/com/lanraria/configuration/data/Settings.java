/*
 * Gathers the top-level configuration sections: one field per section, each a nested object such
 * as Security, Logout or RemoteMonitoring, with plain getters and setters. Every field starts null
 * until set, so readers must null-check a section before reading its members. Setters replace a
 * whole section by reference and never merge or copy it.
 */
package com.lanraria.configuration.data;

import java.util.List;

@SuppressWarnings("unused")
public class Settings {
    private AccessibilityConfig accessibility;
    private ActivityTrackerConfig activityTracker;
    private ClientSettings clientSettings;
    private ContentPlayer contentPlayer;
    /**
     * Typed as Object, so its contents have no fixed schema here and must be cast or inspected by
     * the reader.
     */
    private Object custom;
    private Debug debug;
    /**
     * A list of DeviceRegistrationConfig entries, unlike the single objects held by the other
     * sections.
     */
    private List<DeviceRegistrationConfig> devices;
    private LocalFileServer localFileServer;
    private Logout logout;
    private Printing printing;
    private RemoteClient remoteClient;
    private RemoteMonitoring remoteMonitoring;
    private Security security;
    /**
     * The field is named system but its type is SystemClass; getSystem and setSystem keep the
     * field name.
     */
    private SystemClass system;
    private UI ui;
    private WebFilter webFilter;
    private WebSettings webSettings;

    public AccessibilityConfig getAccessibility() { return accessibility; }
    public ActivityTrackerConfig getActivityTracker() { return activityTracker; }
    public ClientSettings getClientSettings() { return clientSettings; }
    public ContentPlayer getContentPlayer() { return contentPlayer; }
    public Object getCustom() { return custom; }
    public Debug getDebug() { return debug; }
    public List<DeviceRegistrationConfig> getDevices() { return devices; }
    public LocalFileServer getLocalFileServer() { return localFileServer; }
    public Logout getLogout() { return logout; }
    public Printing getPrinting() { return printing; }
    public RemoteClient getRemoteClient() { return remoteClient; }
    public RemoteMonitoring getRemoteMonitoring() { return remoteMonitoring; }
    public Security getSecurity() { return security; }
    public SystemClass getSystem() { return system; }
    public UI getUi() { return ui; }
    public WebFilter getWebFilter() { return webFilter; }
    public WebSettings getWebSettings() { return webSettings; }

    public void setAccessibility(AccessibilityConfig value) { this.accessibility = value; }
    public void setActivityTracker(ActivityTrackerConfig value) { this.activityTracker = value; }
    public void setClientSettings(ClientSettings value) { this.clientSettings = value; }
    public void setContentPlayer(ContentPlayer value) { this.contentPlayer = value; }
    /**
     * Accepts any object, including null, since no type is enforced.
     */
    public void setCustom(Object value) { this.custom = value; }
    public void setDebug(Debug value) { this.debug = value; }
    /**
     * The list passed in is kept as the same instance, so later edits by the caller change what
     * getDevices returns.
     */
    public void setDevices(List<DeviceRegistrationConfig> value) { this.devices = value; }
    public void setLocalFileServer(LocalFileServer value) { this.localFileServer = value; }
    public void setLogout(Logout value) { this.logout = value; }
    public void setPrinting(Printing value) { this.printing = value; }
    public void setRemoteClient(RemoteClient value) { this.remoteClient = value; }
    public void setRemoteMonitoring(RemoteMonitoring value) { this.remoteMonitoring = value; }
    public void setSecurity(Security value) { this.security = value; }
    public void setSystem(SystemClass value) { this.system = value; }
    public void setUi(UI value) { this.ui = value; }
    public void setWebFilter(WebFilter value) { this.webFilter = value; }
    public void setWebSettings(WebSettings value) { this.webSettings = value; }
}
