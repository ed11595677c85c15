/*
 * Contract for reading the selectable languages and the current one, changing it, and registering
 * listeners told of changes.
 */
package com.lanraria.core;

import java.util.List;

public interface LanguageService {
    void removeListener(LanguageEvents.LanguageListener listener);

    void addListener(LanguageEvents.LanguageListener listener);

    List<String> getAvailableLanguages();

    String getCurrentLanguage();

    void setLanguage(String language);
}
