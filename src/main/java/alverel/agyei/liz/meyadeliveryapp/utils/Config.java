/*
 * Holds shared string constants, most of them SharedPreferences keys that Cache imports
 * statically, plus further keys and values for broadcasts, package events and requests.
 */
package alverel.agyei.liz.meyadeliveryapp.utils;

public class Config{

    public static final String USER_STATUS = "user_status";
    /**
     * Key for Cache.saveDelivery and getDelivery; it is a separate entry from CURRENT_DELIVERY.
     */
    public static final String DELIVERY = "DELIVERYY";

    public static final String CURRENT_DRIVER = "current_driver";
    public static final String CURRENT_DELIVERY = "current_delivery";
    public static final String CUSTOMER = "customer";
    public static final String USER_PROFILE = "user_profile";
    public static final String CURRENT_USER = "current_user";
    public static final String DRIVER_PROFILE = "driver_profile";
    public static final String FULL_DRIVER_PROFILE = "full_driver_profile";
    public static final String ROLES = "roles";
    /**
     * Holds the JSON array of the two newest completed ids, maintained by
     * Cache.storeCompletedDeliveryIds.
     */
    public static final String COMPLETED_DELIVERY_IDS = "completed_delivery_ids";
    public static final String KEY_NOTIFICATION_BROADCAST_USER_INTENT = "notification_broadcast_user_intent";
    public static final String KEY_NOTIFICATION_BROADCAST_DRIVER_INTENT = "notification_broadcast_driver_intent";
    public static final String PACKAGE_PICKED_UP = "package_picked_up";
    public static final String PACKAGE_DELIVERED = "package_delivered";
    public static final String PACKAGE_DELIVERY_ACCEPTED = "package_delivery_accepted";
    public static final String PACKAGE_TRACKING = "package_tracking";

    public static final String API_KEY = "YOUR_API_KEY";
    public static final String DELIVERY_CUSTOMER = "delivery_customer";
    public static final String DELIVERY_STATUS = "delivery_status";
    public static final String DELIVERY_COMPLETED ="delivery_completed" ;

    public static final int reqCodeDelivery = 7777;
    /**
     * Boolean key behind Cache.userSignedIn and getUserSignedIn.
     */
    public static final String SIGNED_IN = "user_signed_in";


}
