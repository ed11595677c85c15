package com.lanraria.fenbevio.webdav;

/**
 * Told when the download window (StC.ContentManagement.FileSyncDownloadFrom/ToSec) changed.
 */
public interface DownloadTimeChangedListener {
    void downloadTimeChanged();
}
