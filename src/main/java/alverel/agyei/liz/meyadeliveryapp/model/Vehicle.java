/*
 * Holds a vehicle's details as Strings parsed from the driver JSON and nested in Driver; only id
 * has a setter, so the rest come from parsing.
 */
package alverel.agyei.liz.meyadeliveryapp.model;

import java.io.Serializable;

/**
 * A driver's vehicle; travels inside Driver.
 */
public class Vehicle implements Serializable {

    private String id;
    private String vehicleName;
    private String color;
    private String registeredNumber;

    public Vehicle() {}

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getVehicleName() { return vehicleName; }

    public String getColor() { return color; }

    public String getRegisteredNumber() { return registeredNumber; }
}
