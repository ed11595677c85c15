// A stand-in for the adb library's preference store of the adb key: it keeps the key in the given
// SharedPreferences.
package adb;

import android.content.SharedPreferences;

public final class PrefsStore {
    private final SharedPreferences prefs;

    public PrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    String get(String name) {
        return prefs.getString(name, null);
    }

    void put(String name, String value) {
        prefs.edit().putString(name, value).apply();
    }
}
