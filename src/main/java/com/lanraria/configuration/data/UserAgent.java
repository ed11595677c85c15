/*
 * Holds a custom user agent string and the modification type to apply, both stored unchanged.
 */
package com.lanraria.configuration.data;

public class UserAgent {
    private String custom;
    private ModificationType modificationType;

    public String getCustom() { return custom; }
    public void setCustom(String value) { this.custom = value; }

    public ModificationType getModificationType() { return modificationType; }
    public void setModificationType(ModificationType value) { this.modificationType = value; }
}
