/*
 * Holds a single media permission flag that defaults to false.
 */
package com.lanraria.configuration.data;

@SuppressWarnings("unused")
public class Permissions {
    private boolean media;

    public boolean getMedia() { return media; }
    public void setMedia(boolean value) { this.media = value; }
}
