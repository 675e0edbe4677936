// Stand-in for the Mapbox maps SDK's MarkerViewOptions.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerViewOptions {
    Icon icon;
    LatLng position;

    public MarkerViewOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public MarkerViewOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
