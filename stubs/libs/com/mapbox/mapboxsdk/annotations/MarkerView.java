// Stand-in for the Mapbox maps SDK's MarkerView (made by MapboxMap.addMarker).
package com.mapbox.mapboxsdk.annotations;

public class MarkerView extends Marker {
    public MarkerView(MarkerViewOptions options) {
        super(options.position, options.icon);
    }
}
