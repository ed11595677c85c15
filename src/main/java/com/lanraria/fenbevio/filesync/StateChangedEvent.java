/*
 * Event that carries the downloader which raised it, the affected task and that task's download
 * state; the downloader is also passed to EventObject as the source.
 */
package com.lanraria.fenbevio.filesync;

import java.util.EventObject;

public class StateChangedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    
    private final IDownloader source;
    private final TorrentTask task;
    private final DownloadState state;

    public StateChangedEvent(IDownloader source, TorrentTask task, DownloadState state) {
        super(source);
        this.source = source;
        this.task = task;
        this.state = state;
    }
    
    public IDownloader getDownloader() {
        return source;
    }


    public DownloadState getState() {
        return state;
    }
    public TorrentTask getTask() {
        return task;
    }

}
