/*
 * Stores a coordinate as two doubles; Gson converts it for the server and Firebase writes it
 * unchanged. Fields missing from the input stay 0.0.
 */
package alverel.agyei.liz.meyadeliveryapp.model;

import java.io.Serializable;

/**
 * A point in degrees. A bean (no-arg constructor, getters and setters) so Gson and the Firebase
 * database can build it.
 */
public class Location implements Serializable {

    private double lat;
    private double lng;

    public Location() {}

    public double getLat() { return lat; }

    public void setLat(double lat) { this.lat = lat; }

    public double getLng() { return lng; }

    public void setLng(double lng) { this.lng = lng; }
}
