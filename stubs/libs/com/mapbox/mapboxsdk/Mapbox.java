// Stand-in for the Mapbox maps SDK entry point (the renderer is not rebuilt; nothing to set up).
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static final Mapbox INSTANCE = new Mapbox();

    private Mapbox() {}

    /**
     * Both arguments are ignored here, unlike the Mapbox SDK, which keeps the access token for
     * later map and service calls.
     */
    public static Mapbox getInstance(Context context, String accessToken) {
        return INSTANCE;
    }
}
