package preferences;

import android.content.SharedPreferences;

/**
 * SharedPreferences whose string values are stored encoded by a PreferenceCodec. Writes are
 * collected in one editor until commit().
 */
public class SecurePreferences {
    private final SharedPreferences preferences;
    private final PreferenceCodec codec;
    private SharedPreferences.Editor editor;

    public SecurePreferences(SharedPreferences preferences, PreferenceCodec codec) {
        this.preferences = preferences;
        this.codec = codec;
    }

    /**
     * A missing value, or one that does not decode with this codec, gives defaultValue.
     */
    public String getString(String key, String defaultValue) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return defaultValue;
        }
        String value = codec.decode(stored);
        return value != null ? value : defaultValue;
    }

    public void putString(String key, String value) {
        if (editor == null) {
            editor = preferences.edit();
        }
        editor.putString(key, codec.encode(value));
    }

    public boolean commit() {
        if (editor == null) {
            return true;
        }
        SharedPreferences.Editor pending = editor;
        editor = null;
        return pending.commit();
    }
}
