package com.lanraria.fenbevio.webdav;

/**
 * Told when the team root URL of the WebDAV server changed.
 */
public interface HttpTeamRootUrlChangedListener {
    void httpTeamRootUrlChanged(String url);
}
