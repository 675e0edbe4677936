// Stand-in for the Mapbox maps SDK's OnMapReadyCallback.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
