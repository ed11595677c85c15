/*
 * Theme settings holder with an id, a border radius and color values, each stored as given through
 * its getter and setter with no parsing or format check.
 */
package com.lanraria.configuration.data;

public class ThemeConfig {
    private long borderRadius;
    /**
     * Typed as Object, so its shape is whatever the setter was given, and callers must inspect it
     * before use.
     */
    private Object colors;
    private String foregroundColor;
    private String highlightColor;
    private String id;
    private String primaryColor;

    public long getBorderRadius() { return borderRadius; }
    public void setBorderRadius(long value) { this.borderRadius = value; }

    public Object getColors() { return colors; }
    public void setColors(Object value) { this.colors = value; }

    public String getForegroundColor() { return foregroundColor; }
    public void setForegroundColor(String value) { this.foregroundColor = value; }

    public String getHighlightColor() { return highlightColor; }
    public void setHighlightColor(String value) { this.highlightColor = value; }

    public String getId() { return id; }
    public void setId(String value) { this.id = value; }

    public String getPrimaryColor() { return primaryColor; }
    public void setPrimaryColor(String value) { this.primaryColor = value; }
}
