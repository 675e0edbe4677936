/*
 * Gson builds a Courier from the server's JSON, and only its current location is read, to place
 * the courier's marker on the map.
 */
package alverel.agyei.liz.meyadeliveryapp.model;

import com.google.gson.Gson;

/**
 * A motor courier shown on the customer's map.
 */
public class Courier {

    private Location currentLocation;

    public Courier() {}

    public static Courier fromJSON(String courier) {
        return new Gson().fromJson(courier, Courier.class);
    }

    public Location getCurrentLocation() { return currentLocation; }
}
