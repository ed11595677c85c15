/*
 * Holds one optional local file server setting; the boxed Double stays null when the value was
 * never set.
 */
package com.lanraria.configuration.data;

@SuppressWarnings("unused")
public class LocalFileServer {
    private Double appDownloadMaxDelay;

    public Double getAppDownloadMaxDelay() { return appDownloadMaxDelay; }
    public void setAppDownloadMaxDelay(Double value) { this.appDownloadMaxDelay = value; }
}
