/*
 * Converts a driver profile to and from JSON with Gson and carries it between components as a
 * Serializable intent extra, with its Location and Vehicle nested inside. toString goes through
 * toJSON, so a log prints the whole profile as JSON after the word Driver.
 */
package alverel.agyei.liz.meyadeliveryapp.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A driver's profile as the server sends it. Travels in intents, so it and its parts are
 * Serializable.
 */
public class Driver implements Serializable {

    private String id;
    private String fullName;
    /**
     * A URL pattern with one %s, filled with the access token.
     */
    private String driverPic;
    /**
     * Boxed, so it stays null when the JSON has no rating.
     */
    private Double rating;
    private Location currentLocation;
    private Vehicle vehicle;

    public Driver() {}

    public String toJSON() {
        return new Gson().toJson(this);
    }

    /**
     * Null input yields null.
     */
    public static Driver fromJSON(String driver) {
        return new Gson().fromJson(driver, Driver.class);
    }

    public String getId() { return id; }

    /**
     * GenerateMarkerNotificationTask uses this setter to replace the parsed id with the cached
     * driver's.
     */
    public void setId(String id) { this.id = id; }

    public String getFullName() { return fullName; }

    public String getDriverPic() { return driverPic; }

    public Double getRating() { return rating; }

    public Location getCurrentLocation() { return currentLocation; }

    public Vehicle getVehicle() { return vehicle; }

    public void setVehicle(Vehicle vehicle) { this.vehicle = vehicle; }

    @Override
    public String toString() {
        return "Driver" + toJSON();
    }
}
