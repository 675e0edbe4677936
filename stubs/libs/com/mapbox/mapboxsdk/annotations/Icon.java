// Stand-in for the Mapbox maps SDK's marker Icon (nothing is drawn, so it holds no image).
package com.mapbox.mapboxsdk.annotations;

public class Icon {
    Icon() {}
}
