// Stand-in for the Mapbox maps SDK's Marker: a position and an icon kept in memory.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
    private final LatLng position;
    private final Icon icon;

    Marker(LatLng position, Icon icon) {
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public Icon getIcon() {
        return icon;
    }
}
