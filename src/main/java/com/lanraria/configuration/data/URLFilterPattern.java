package com.lanraria.configuration.data;

/**
 * One URL filter entry: the scheme, authority and path to match, and its priority among the
 * entries of a filter.
 */
public class URLFilterPattern {
    private String authority;
    private String path;
    private long priority;
    private String scheme;

    public String getAuthority() { return authority; }
    public void setAuthority(String value) { this.authority = value; }

    public String getPath() { return path; }
    public void setPath(String value) { this.path = value; }

    public long getPriority() { return priority; }
    public void setPriority(long value) { this.priority = value; }

    public String getScheme() { return scheme; }
    public void setScheme(String value) { this.scheme = value; }
}
