/*
 * Session settings: label, path, mode, URL, channel, secret and Settings are set here, while key
 * state, document options and Settings can be read back.
 */
package xmlconfig;

import settings.Settings;

public interface SessionHandler {
    void setLabel(String label);
    SecretKeyHolder getState();
    void setChannel(NodeListener channel);
    DocumentContext getOptions();
    void setPath(String path);
    void setMode(String mode);
    void setUrl(String url);
    void setSecret(SecretKeyHolder secretKeyHolder);
    void setSettings(Settings config);
    Settings getSettings();
}
