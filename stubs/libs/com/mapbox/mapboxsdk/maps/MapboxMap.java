// Stand-in for the Mapbox maps SDK's MapboxMap: markers and camera kept in memory, nothing drawn.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import java.util.ArrayList;
import java.util.List;

public class MapboxMap {
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(null, 0);

    MapboxMap() {}

    public MarkerView addMarker(MarkerViewOptions options) {
        MarkerView marker = new MarkerView(options);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * The camera takes the new position at once, unlike the Mapbox SDK, which moves it there over
     * an animation.
     */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
