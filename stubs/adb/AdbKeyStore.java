// A stand-in for the adb library's key store: instead of an RSA key pair it keeps a random identity
// under the given name, which the adb daemon stand-in remembers when pairing succeeds.
package adb;

import java.util.UUID;

public final class AdbKeyStore {
    private final String publicKey;

    public AdbKeyStore(PrefsStore prefs, String name) {
        String key = prefs.get(name);
        if (key == null) {
            key = name + "@" + UUID.randomUUID();
            prefs.put(name, key);
        }
        this.publicKey = key;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
