/*
 * Holds one delivery's package, recipient, locations, driver, timing, cost and status as a
 * Serializable bean that Gson turns to and from JSON. toJSON writes the fields by name,
 * toJSON(Driver) adds a driver entry and a forUser flag on top, and fromJSON rebuilds a Delivery
 * from such text. Being Serializable lets it travel in an Intent extra, as the ride history
 * adapter does under the "delivery" key.
 */
package alverel.agyei.liz.meyadeliveryapp.model;

import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Our Delivery POJO.
 * Contains all the data needed for Delivery details
 */
public class Delivery implements Serializable  {

    /**
     * Gson uses these field names as JSON keys, so renaming a field changes the JSON written and
     * stops existing JSON from filling that field.
     */
    private String packageName;
    private String recipientFullName;
    private String recipientPhoneNumber;
    private String deliveryTicket;
    private Location customerLocation, recipientLocation;
    private String recipientLocationName, customerLocationName;
    private Location driverLocation;
    private String driverId, vehicleId;
    private String deliveryStartTime;
    /**
     * This is boxed so it can be null. The 0.0 default holds for JSON that lacks the key, while an
     * explicit null in the JSON or setDeliveryCost(null) leaves null. The ride history list
     * formats it with %.2f, so 12.5 shows as GHS12.50.
     */
    private Double deliveryCost = 0.0;
    private String deliveryEndTime;
    private String status;
    private String courierType = "";
    private String customerId;
    /**
     * Gson writes this under the key "isCake", while its accessors are named isCake and setCake.
     */
    private boolean isCake;
    private Double averageDuration = 0.0;

    private String id,rating;

    /**
     * Gson calls this no-arg constructor when parsing, which is why the field defaults above apply
     * to keys absent from the JSON.
     */
    public Delivery() {}

    /**
     * Converts the object to its JSON representation
     * @return  the given JSON string
     */
    public String toJSON() {

        Gson gson = new Gson();

        // Gson skips null fields by default, so an unset field such as driverId does not appear in
        // the output.
        String ret = gson.toJson(this);
        return ret;
    }

    /**
     * Converts the object to its JSON representation and wraps the Driver in the given object
     * @param driver the driver of the delivery
     * @return  the given JSON string
     */
    public String toJSON(Driver driver) {

        Gson gson = new Gson();

        // The plain JSON is computed first so it is returned unchanged if building the wrapped
        // form throws, for example when a null driver causes a NullPointerException inside the
        // try.
        String ret = gson.toJson(this);
        try {
            // The bean is serialised again and parsed into a JSONObject. It then gets a "driver"
            // entry holding driver.toJSON() and a "forUser" entry set to true before being turned
            // back into text.
            ret = new JSONObject(gson.toJson(this))
                    .put("driver", driver.toJSON())
                    .put("forUser", true)
                    .toString();
        } catch (Exception e){
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Converts the object to its corresponding object representation
     * @param delivery      the JSON string containing the Delivery to be converted
     * @return              the corresponding object json converted to an object
     */
    public static Delivery fromJSON(String delivery) {

        Gson gson = new Gson();

        // Unknown keys are ignored and missing ones keep their field defaults; malformed text
        // makes Gson throw, and null input returns null.
        return gson.fromJson(delivery, Delivery.class);
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getRecipientFullName() { return recipientFullName; }

    public void setRecipientFullName(String recipientFullName) { this.recipientFullName = recipientFullName;}

    public String getRecipientPhoneNumber() { return recipientPhoneNumber; }

    public void setRecipientPhoneNumber(String recipientPhoneNumber) { this.recipientPhoneNumber = recipientPhoneNumber; }

    public String getDeliveryTicket() {
        return deliveryTicket;
    }

    public void setDeliveryTicket(String deliveryTicket) {
        this.deliveryTicket = deliveryTicket;
    }

    public Location getCustomerLocation() {
        return customerLocation;
    }

    public void setCustomerLocation(Location customerLocation) {
        this.customerLocation = customerLocation;
    }

    public Location getRecipientLocation() { return recipientLocation; }

    public void setRecipientLocation(Location recipientLocation) { this.recipientLocation = recipientLocation;}

    public Location getDriverLocation() {
        return driverLocation;
    }

    public void setDriverLocation(Location driverLocation) {
        this.driverLocation = driverLocation;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getVehicleId() { return vehicleId; }

    public void setVehicleId(String vehicleId) { this.vehicleId = vehicleId; }

    public String getDeliveryStartTime() {
        return deliveryStartTime;
    }

    public void setDeliveryStartTime(String deliveryStartTime) {
        this.deliveryStartTime = deliveryStartTime;
    }

    public String getDeliveryEndTime() {
        return deliveryEndTime;
    }

    public void setDeliveryEndTime(String deliveryEndTime) { this.deliveryEndTime = deliveryEndTime; }

    public String getStatus() {
        return status;
    }

    /**
     * Like deliveryCost, this is boxed and defaults to 0.0; it is the one field that toString
     * leaves out.
     */
    public void setAverageDuration(Double duration) { this.averageDuration = duration; }

    public Double getAverageDuration() { return averageDuration; }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRating() { return rating; }

    public void setRating(String rating) { this.rating = rating; }

    public void setDeliveryCost(Double deliveryCost) { this.deliveryCost = deliveryCost; }

    public Double getDeliveryCost() { return deliveryCost; }

    public boolean isCake() { return isCake; }

    public void setCake(boolean cake) { isCake = cake; }

    public String getCourierType() { return courierType; }

    public void setCourierType(String courierType) { this.courierType = courierType; }

    public String getCustomerLocationName() { return customerLocationName; }

    public void setCustomerLocationName(String customerLocationName) { this.customerLocationName = customerLocationName; }

    public String getRecipientLocationName() { return recipientLocationName; }

    public void setRecipientLocationName(String recipientLocationName) { this.recipientLocationName = recipientLocationName; }

    @Override
    public String toString() {
        // Lists every field except averageDuration by name. The cost and isCake are quoted like
        // strings, so a cost of 3.0 prints as deliveryCost='3.0'.
        return "Delivery{" +
                "packageName='" + packageName + '\'' +
                ", recipientFullName='" + recipientFullName + '\'' +
                ", recipientPhoneNumber='" + recipientPhoneNumber + '\'' +
                ", deliveryTicket='" + deliveryTicket + '\'' +
                ", customerLocation=" + customerLocation +
                ", recipientLocation=" + recipientLocation +
                ", recipientLocationName=" + recipientLocationName +
                ", customerLocationName=" + customerLocationName +
                ", driverLocation=" + driverLocation +
                ", driverId='" + driverId + '\'' +
                ", vehicleId='" + vehicleId + '\'' +
                ", deliveryStartTime='" + deliveryStartTime + '\'' +
                ", deliveryCost='" + deliveryCost + '\'' +
                ", deliveryEndTime='" + deliveryEndTime + '\'' +
                ", status='" + status + '\'' +
                ", customerId='" + customerId + '\'' +
                ", id='" + id + '\'' +
                ", isCake='" + isCake + '\'' +
                ", rating='" + rating + '\'' +
                ", courierType='" + courierType + '\'' +
                '}';
    }
}
