// Stand-in for Mapbox's AndroidGeocoder: the Mapbox geocoding server is not used; lookups are
// handed on to the platform's android.location.Geocoder.
package com.mapbox.geocoder.android;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AndroidGeocoder {
    private final Geocoder geocoder;

    public AndroidGeocoder(Context context, Locale locale) {
        geocoder = new Geocoder(context, locale);
    }

    /** The platform geocoder needs no token. */
    public void setAccessToken(String accessToken) {}

    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        return geocoder.getFromLocation(latitude, longitude, maxResults);
    }
}
