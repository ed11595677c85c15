/*
 * URL filtering settings: a default behavior, lists of denied and granted patterns, and the
 * resource types to filter. The class only stores them; it does not decide precedence between the
 * lists, and each list is kept by reference and may be null.
 */
package com.lanraria.configuration.data;

import java.util.List;

public class URLFilter {
    private DefaultBehavior defaultBehavior;
    private List<URLFilterPattern> deniedUrls;
    private List<URLFilterPattern> grantedUrls;
    private ResourceTypesToFilter resourceTypesToFilter;

    public DefaultBehavior getDefaultBehavior() { return defaultBehavior; }
    public void setDefaultBehavior(DefaultBehavior value) { this.defaultBehavior = value; }

    public List<URLFilterPattern> getDeniedUrls() { return deniedUrls; }
    public void setDeniedUrls(List<URLFilterPattern> value) { this.deniedUrls = value; }

    public List<URLFilterPattern> getGrantedUrls() { return grantedUrls; }
    public void setGrantedUrls(List<URLFilterPattern> value) { this.grantedUrls = value; }

    public ResourceTypesToFilter getResourceTypesToFilter() { return resourceTypesToFilter; }
    public void setResourceTypesToFilter(ResourceTypesToFilter value) { this.resourceTypesToFilter = value; }
}
