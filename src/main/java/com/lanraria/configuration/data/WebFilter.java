/*
 * Groups a content filter and a URL filter, either of which may be null until set.
 */
package com.lanraria.configuration.data;

public class WebFilter {
    private ContentFilter contentFilter;
    private URLFilter urlFilter;

    public ContentFilter getContentFilter() { return contentFilter; }
    public void setContentFilter(ContentFilter value) { this.contentFilter = value; }

    public URLFilter getUrlFilter() { return urlFilter; }
    public void setUrlFilter(URLFilter value) { this.urlFilter = value; }
}
