/*
 * Session handler that is also given a host, a user and a resource registry.
 */
package xmlconfig;

public interface ConfigSession extends SessionHandler {
    void setHost(String host);
    void setUser(String user);
    void setRegistry(ResourceRegistry resources);
}
