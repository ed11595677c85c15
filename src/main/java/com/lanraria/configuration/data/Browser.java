/*
 * Holds browser settings: zoom, certificate handling, permissions, user agent and a web search
 * template. Some flags are Boolean objects and others primitives, so the first kind can be null
 * when unset while the second reads false or 0.0 until set. Each accessor stores or returns its
 * value unchanged.
 */
package com.lanraria.configuration.data;

public class Browser {
    /**
     * Boolean wrapper, so it has three states: true, false, or null when never set; a caller that
     * unboxes it gets a NullPointerException on null.
     */
    private Boolean allowZoomGesture;
    private double defaultZoomFactor;
    /**
     * Typed Object, so any value is stored with no type check; readers must test and cast it
     * themselves.
     */
    private Object defaultZoomFactorBasedOnDeviceDefault;
    private boolean ignoreCertificateErrors;
    private Permissions permissions;
    private double sizeOffset;
    /**
     * The class does not reconcile this flag with defaultZoomFactor; both are simply stored.
     */
    private Boolean useDeviceDisplayScaleAsDefaultZoomFactor;
    private UserAgent userAgent;
    private boolean webSearchEnabled;
    /**
     * Kept as raw text; no placeholder or format is checked here.
     */
    private String webSearchTemplate;

    public Boolean getAllowZoomGesture() {
        return this.allowZoomGesture;
    }

    public double getDefaultZoomFactor() {
        return this.defaultZoomFactor;
    }

    public Object getDefaultZoomFactorBasedOnDeviceDefault() {
        return this.defaultZoomFactorBasedOnDeviceDefault;
    }

    public boolean getIgnoreCertificateErrors() {
        return this.ignoreCertificateErrors;
    }

    public Permissions getPermissions() {
        return this.permissions;
    }

    public double getSizeOffset() {
        return this.sizeOffset;
    }

    public Boolean getUseDeviceDisplayScaleAsDefaultZoomFactor() {
        return this.useDeviceDisplayScaleAsDefaultZoomFactor;
    }

    public UserAgent getUserAgent() {
        return this.userAgent;
    }

    public boolean getWebSearchEnabled() {
        return this.webSearchEnabled;
    }

    public String getWebSearchTemplate() {
        return this.webSearchTemplate;
    }

    public void setAllowZoomGesture(Boolean value) {
        this.allowZoomGesture = value;
    }

    public void setDefaultZoomFactor(double value) {
        this.defaultZoomFactor = value;
    }

    public void setDefaultZoomFactorBasedOnDeviceDefault(Object value) {
        this.defaultZoomFactorBasedOnDeviceDefault = value;
    }

    public void setIgnoreCertificateErrors(boolean value) {
        this.ignoreCertificateErrors = value;
    }

    public void setPermissions(Permissions value) {
        this.permissions = value;
    }

    public void setSizeOffset(double value) {
        this.sizeOffset = value;
    }

    public void setUseDeviceDisplayScaleAsDefaultZoomFactor(Boolean value) {
        this.useDeviceDisplayScaleAsDefaultZoomFactor = value;
    }

    public void setUserAgent(UserAgent value) {
        this.userAgent = value;
    }

    public void setWebSearchEnabled(boolean value) {
        this.webSearchEnabled = value;
    }

    public void setWebSearchTemplate(String value) {
        this.webSearchTemplate = value;
    }
}
