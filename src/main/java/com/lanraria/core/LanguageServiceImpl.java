/*
 * Keeps the current UI language, chosen from a list of language tags, and pushes it to the device
 * as the system locale through Knox. The list and current language start as en-US and are replaced
 * when the configuration callback delivers settings; that update notifies no listeners.
 * setLanguage resolves a requested tag against the list, falls back to the current or first
 * language when nothing matches, pushes the locale, and notifies listeners only when the tag
 * actually changed. On a configuration error the en-US defaults stay in place.
 */
package com.lanraria.core;

import com.google.inject.Inject;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class LanguageServiceImpl implements LanguageService {
    List<String> availableLanguages;
    String currentLanguage;
    List<LanguageEvents.LanguageListener> listeners;

    {
        availableLanguages = new ArrayList<String>() {{
            add("en-US");
        }};
        currentLanguage = "en-US";
        listeners = new ArrayList<>();
    }

    @Inject
    public LanguageServiceImpl(Configurations configurations) {
        configurations.getSettings(new Configurations.ConfigurationListener() {
            @Override
            public void onLoaded(Settings settings) {
                availableLanguages = settings.getUi().getLanguage().getAvailableLanguages();
                String defaultLanguage = settings.getUi().getLanguage().getDefaultLanguage();
                if (defaultLanguage == null) {
                    defaultLanguage = "en-US";
                }
                // Matches against the list assigned just above, and leaves currentLanguage null if
                // the default matches no entry.
                currentLanguage = LanguageServiceImpl.this.matchLanguage(defaultLanguage);
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * Tries three matches in order: the exact tag, then an entry equal to the primary subtag, then
     * the first entry starting with that subtag and a dash; null if none. For example "de-AT"
     * against ["de-DE", "en-US"] fails the first two and yields "de-DE". "default" is replaced by
     * the device locale's language code first.
     */
    private String matchLanguage(String language) {
        String forMatching = language;
        if (Objects.equals(forMatching, "default")) {
            forMatching = Locale.getDefault().getLanguage().replace("_", "-");
        }
        String[] components = forMatching.split("-");
        String fullTag = forMatching;

        return availableLanguages.stream().filter(l ->
                Objects.equals(fullTag, l)).findFirst().orElse(
                availableLanguages.stream().filter(l ->
                        Objects.equals(components[0], l)).findFirst().orElse(
                        availableLanguages.stream().filter(l ->
                                l.startsWith(components[0] + "-")).
                                findFirst().orElse(null)));
    }

    private void notifyListener(LanguageEvents.LanguageListener listener) {
        listener.onLanguageChanged(currentLanguage);
    }

    /**
     * Splits the tag into language and region, so "pt-BR" gives ("pt", "BR") and "fr" gives ("fr",
     * ""). Any RuntimeException from Knox is swallowed so a language change still completes.
     */
    private void applySystemLocale() {
        try {
            // Knox API level 17 is required to set the system locale
            if (currentLanguage != null && EnterpriseDeviceManager.getAPILevel() >= 17) {
                String[] components = currentLanguage.split("-");
                CustomDeviceManager.getInstance().getSettingsManager()
                        .setSystemLocale(components[0], components.length > 1 ? components[1] : "");
            }
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void removeListener(LanguageEvents.LanguageListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addListener(LanguageEvents.LanguageListener listener) {
        listeners.add(listener);
    }

    @Override
    public List<String> getAvailableLanguages() {
        return availableLanguages;
    }

    @Override
    public String getCurrentLanguage() {
        return currentLanguage;
    }

    @Override
    public void setLanguage(String language) {
        String oldLanguage = currentLanguage;
        String newLanguage = matchLanguage(language);
        if (newLanguage == null) {
            // When the request matches nothing, the current language is kept if it still resolves,
            // else the first available one is used; with an empty list the call changes nothing
            // and notifies no one.
            newLanguage = currentLanguage == null ? null : matchLanguage(currentLanguage);
            if (newLanguage == null) {
                newLanguage = availableLanguages.stream().findFirst().orElse(null);
            }
            if (newLanguage == null) {
                return;
            }
        }
        currentLanguage = newLanguage;
        // The locale is pushed even when the language did not change, but listeners hear only
        // about real changes.
        applySystemLocale();
        if (!Objects.equals(oldLanguage, currentLanguage)) {
            listeners.forEach(this::notifyListener);
        }
    }
}
