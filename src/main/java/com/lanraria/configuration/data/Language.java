/*
 * Holds a list of available language strings and a default language; nothing checks that the
 * default appears in the list, and the list is stored by reference.
 */
package com.lanraria.configuration.data;

import java.util.List;

public class Language {
    private List<String> availableLanguages;
    private String defaultLanguage;

    public List<String> getAvailableLanguages() {
        return this.availableLanguages;
    }

    public String getDefaultLanguage() {
        return this.defaultLanguage;
    }

    public void setAvailableLanguages(List<String> value) {
        this.availableLanguages = value;
    }

    public void setDefaultLanguage(String value) {
        this.defaultLanguage = value;
    }
}
