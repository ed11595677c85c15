/*
 * Registers itself with the given manager on construction to obtain its id; destroy acts only when
 * the separate manager field is non-null.
 */
package com.lanraria.objectmodel.core;

public class Resource {

    final int id;
    ResourceManager manager;

    public Resource(ResourceManager manager) {
        id = manager.register(this);
    }

    public void destroy() {
        ResourceManager manager = this.manager;

        if (manager != null) {
            manager.destroy(id);
        }
    }

    public int getId() {
        return id;
    }

}
