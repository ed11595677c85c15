/*
 * Holds content filter settings: an on/off flag, category names, exempt URL patterns, and three
 * flags for domains, keywords and a block dialog.
 */
package com.lanraria.configuration.data;

import java.util.List;

public class ContentFilter {
    /**
     * Categories are plain strings, with no check for duplicates or known names.
     */
    private List<String> categories;
    private boolean enabled;
    /**
     * Both lists are stored by reference; the setters accept null or empty lists as given, and the
     * getters return the same list objects.
     */
    private List<URLFilterPattern> exemptUrls;
    private boolean showBlockDialog;
    private boolean useDomains;
    private boolean useKeywords;

    public List<String> getCategories() {
        return this.categories;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public List<URLFilterPattern> getExemptUrls() {
        return this.exemptUrls;
    }

    public boolean getShowBlockDialog() {
        return this.showBlockDialog;
    }

    public boolean getUseDomains() {
        return this.useDomains;
    }

    public boolean getUseKeywords() {
        return this.useKeywords;
    }

    public void setCategories(List<String> value) {
        this.categories = value;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public void setExemptUrls(List<URLFilterPattern> value) {
        this.exemptUrls = value;
    }

    public void setShowBlockDialog(boolean value) {
        this.showBlockDialog = value;
    }

    public void setUseDomains(boolean value) {
        this.useDomains = value;
    }

    public void setUseKeywords(boolean value) {
        this.useKeywords = value;
    }
}
