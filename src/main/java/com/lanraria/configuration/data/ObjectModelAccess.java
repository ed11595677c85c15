/*
 * Wraps a list of URL filter patterns under urlsWithPermissions; the setter stores the list
 * itself, and null is kept as given.
 */
package com.lanraria.configuration.data;

import java.util.List;

@SuppressWarnings("unused")
public class ObjectModelAccess {
    private List<URLFilterPattern> urlsWithPermissions;

    public List<URLFilterPattern> getUrlsWithPermissions() { return urlsWithPermissions; }

    public void setUrlsWithPermissions(List<URLFilterPattern> value) { this.urlsWithPermissions = value; }
}
