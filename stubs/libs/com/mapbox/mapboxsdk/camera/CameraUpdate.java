// Stand-in for the Mapbox maps SDK's CameraUpdate: the position the camera moves to.
package com.mapbox.mapboxsdk.camera;

public class CameraUpdate {
    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    public CameraPosition getCameraPosition() {
        return position;
    }
}
