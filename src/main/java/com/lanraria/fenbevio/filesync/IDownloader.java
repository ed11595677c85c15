package com.lanraria.fenbevio.filesync;

/**
 * Downloader interface. 
 */
public interface IDownloader {

    /**
     * Every lookup below is keyed by the task's infoHash64. Get and GetState throw
     * TorrentNotFoundException for unknown keys, while Remove declares no exception.
     */
    void close();
    /**
     * Listeners receive state changes. Whether they are called per task or for all tasks is not
     * fixed here.
     */
    void addStateChangedListener(StateChangedListener listener);
    void removeStateChangedListener(StateChangedListener listener);

    /**
     * Add a download task.
     * @param baseUri Url to the torrent's folder.
     */    void Add(TorrentTask task, String baseUri) throws Exception;

    /**
     * Returns an existing task by the torrent info hash code,
     * or throws {@link TorrentNotFoundException} in case the task
     * was not found
     */
    TorrentTask Get(String infoHash64) throws TorrentNotFoundException;

    /**
     * Returns the task download state.
     * Throws {@link TorrentNotFoundException} in case the task
     * was not found in the downloader.
     */
    DownloadState GetState(String infoHash64) throws TorrentNotFoundException;
    
    /**
     * Remove an existing task
     */
    void Remove(String infoHash64);
    
    /**
     * Start download task.
     * Throws an exception if the task does not exists.
     */    void Start(String infoHash64) throws Exception;

    /**
     * Stop download task.
     * Throw an exception if a task does not exist.
     */    
    void Stop(String infoHash64) throws Exception;

}
