package com.lanraria.fenbevio.filesync;

import threading.ManualResetEvent;

import com.lanraria.fenbevio.blackboard.Ref;

/**
 * Called on the downloader's worker thread. GetCredential must set a non-null password. An
 * exception thrown from OnSuccess still leads to OnFailed.
 */
interface ITaskDownloaderResponsibility {
    /**
     * Called before download initiated.
     * Should throw OperationAbortedException if stopEvent is signaled.
     */    
    void BeforeDownload(ITaskDownloader downloader, ManualResetEvent stopEvent) throws Exception;
    /**
     * Called when a fatal error occurred.
     */    
    void OnFailed(ITaskDownloader downloader, Exception ex);
    /**
     * Called when a download process abnormally aborted.
     */
    void OnAborted(ITaskDownloader downloader);
    /**
     * Called when a downloader state changed.
     */    
    void OnStateChanged(ITaskDownloader downloader);
    /**
     * Called on successful download.
     */    
    void OnSuccess(ITaskDownloader downloader);

    /**
     * Should provide a credentials to access to a webdav.
     * @param name [out]
     * @param password [out] 
     */    
    void GetCredential(Ref<String> name, Ref<String> password);
 }
