// Stand-in for the Places SDK entry point; the autocomplete server is not used (see
// AutocompleteSupportFragment), so there is nothing to set up.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private Places() {}

    public static void initialize(Context context, String apiKey) {}

    /** The app keeps the client unused. */
    public static Object createClient(Context context) {
        // The real method returns a PlacesClient, not an Object.
        return new Object();
    }
}
