package com.lanraria.core;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the HTTP authentication credentials entered in web views for this run, by host and realm.
 */
@Singleton
public class CoreServices {

    private final Map<String, String[]> credentials = new HashMap<>();

    private static String key(String host, String realm) {
        return host + "\n" + realm;
    }

    public synchronized void saveCredentials(String host, String realm, String username, String password) {
        credentials.put(key(host, realm), new String[]{username, password});
    }

    /**
     * Returns username and password, or null when none were saved.
     */
    public synchronized String[] findCredentials(String host, String realm) {
        String[] found = credentials.get(key(host, realm));
        return found == null ? null : found.clone();
    }

    public synchronized void clear() {
        credentials.clear();
    }
}
