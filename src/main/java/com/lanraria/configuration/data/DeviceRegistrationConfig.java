/*
 * Describes one input device entry: a name, plus a type and start mode as free text, an untyped
 * config object and an error-logging flag.
 */
package com.lanraria.configuration.data;

public class DeviceRegistrationConfig {
    /**
     * Typed Object, so any value is kept without a type check; readers must test and cast it.
     */
    private Object config;
    private boolean logErrors;
    private String name;
    /**
     * startMode and type are free strings, not enums, so unknown values pass through unchecked.
     */
    private String startMode;
    private String type;

    public Object getConfig() {
        return this.config;
    }

    public boolean getLogErrors() {
        return this.logErrors;
    }

    public String getName() {
        return this.name;
    }

    public String getStartMode() {
        return this.startMode;
    }

    public String getType() {
        return this.type;
    }

    public void setConfig(Object value) {
        this.config = value;
    }

    public void setLogErrors(boolean value) {
        this.logErrors = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setStartMode(String value) {
        this.startMode = value;
    }

    public void setType(String value) {
        this.type = value;
    }
}
