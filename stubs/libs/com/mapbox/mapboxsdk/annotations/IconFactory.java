// Stand-in for the Mapbox maps SDK's IconFactory.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public class IconFactory {
    private static final IconFactory INSTANCE = new IconFactory();

    private IconFactory() {}

    public static IconFactory getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * The bitmap is ignored here, unlike the Mapbox SDK, whose icon carries the given bitmap.
     */
    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon();
    }
}
