/*
 * Registers ResourceEntry objects and retrieves them by name through two separate methods.
 */
package xmlconfig;

public interface ResourceRegistry {
    void register(ResourceEntry entry);
    ResourceEntry find(String name);
    ResourceEntry lookup(String name);
}
