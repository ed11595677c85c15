package com.lanraria.core;

/**
 * Callbacks of LanguageService.
 */
public final class LanguageEvents {

    private LanguageEvents() {
    }

    public interface LanguageListener {
        void onLanguageChanged(String language);
    }
}
