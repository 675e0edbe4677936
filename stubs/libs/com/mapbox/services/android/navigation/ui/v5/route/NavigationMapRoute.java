// Stand-in for the Mapbox navigation UI's NavigationMapRoute: remembers the route shown, draws nothing.
package com.mapbox.services.android.navigation.ui.v5.route;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class NavigationMapRoute {
    private DirectionsRoute route;

    public NavigationMapRoute(MapView mapView, MapboxMap mapboxMap) {}

    public void addRoute(DirectionsRoute route) {
        this.route = route;
    }

    public void removeRoute() {
        route = null;
    }

    /** The route shown, or null. */
    public DirectionsRoute getRoute() {
        return route;
    }
}
