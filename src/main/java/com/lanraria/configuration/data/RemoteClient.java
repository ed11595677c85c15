/*
 * Holds one optional GeoPosition for the remote client, null until set.
 */
package com.lanraria.configuration.data;

@SuppressWarnings("unused")
public class RemoteClient {
    private GeoPosition geoPosition;

    public GeoPosition getGeoPosition() { return geoPosition; }

    public void setGeoPosition(GeoPosition value) { this.geoPosition = value; }
}
