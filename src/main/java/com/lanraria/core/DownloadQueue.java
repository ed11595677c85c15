package com.lanraria.core;

import android.app.DownloadManager;
import android.database.Cursor;

import com.google.inject.Inject;

import java.util.HashSet;

/**
 * Tracks only the downloads enqueued here, so removeAll leaves other downloads of the
 * DownloadManager untouched.
 */
public class DownloadQueue {

    private final DownloadManager downloadManager;

    // ids of the downloads enqueued through this queue
    private final HashSet<Long> enqueuedIds = new HashSet<Long>();

    @Inject
    public DownloadQueue(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    public long enqueue(DownloadManager.Request request) {
        long id = downloadManager.enqueue(request);

        synchronized (enqueuedIds) {
            enqueuedIds.add(id);
        }

        return id;
    }

    public Cursor query(DownloadManager.Query query) {
        return downloadManager.query(query);
    }

    /**
     * IDs leave the tracking set even when DownloadManager does not find them. The return value is
     * DownloadManager's count of removed rows.
     */
    public int remove(long... ids){
        synchronized (enqueuedIds) {
            for (long id: ids) {
                enqueuedIds.remove(id);
            }
        }

        return downloadManager.remove(ids);
    }

    /**
     * Cancels all downloads which were enqueued through this queue.
     * @return the number of rows removed from the download list
     */
    public int removeAll() {
        // Sum of removed rows. An ID that is already gone adds 0.
        int n = 0;
        synchronized (enqueuedIds) {
            for (long id: enqueuedIds) {
                n += downloadManager.remove(id);
            }
            enqueuedIds.clear();
        }

        return n;
    }
}
