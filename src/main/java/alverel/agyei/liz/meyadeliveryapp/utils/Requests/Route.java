/*
 * Lists the relative paths the client calls. Each is a format template whose %s or %d slots are
 * filled in order with path ids, query values or access tokens before the path is parsed into a
 * Uri. Entries with no slots, such as SIGN_UP or GET_ROLES, need no arguments.
 */
package alverel.agyei.liz.meyadeliveryapp.utils.Requests;

public enum Route {
    SIGN_UP("/v1/userAccounts/signup"),
    LOG_IN("/v1/userAccounts/login"),
    LOG_OUT("/v1/userAccounts/driver-signout?access_token=%s"),
    SIGN_IN("/v1/userAccounts/signin"),

    CHANGE_PASSWORD("/v1/userAccounts/change-password?access_token=%s"),
    UPDATE("/v1/userAccounts/%s?access_token=%s"),
    UPDATEE("/v1/drivers/%s?access_token=%s"),
    GET_ROLES("/v1/Roles"),

    /**
     * ITEMS takes two integers and then a string. Passing a string for page or limit makes
     * String.format throw IllegalFormatConversionException.
     */
    ITEMS("/store/items?page=%d&limit=%d&return=%s"),
    GET_USER_DETAILS("/v1/userAccounts/%s"),
    START_TRIP("/v1/deliveries/start-trip?access_token=%s"),
    END_TRIP("/v1/deliveries/end-trip?access_token=%s"),
    /**
     * Has three slots, filled in the order of the arguments the caller passes.
     */
    UPDATE_DRIVER_GEO("/v1/drivers/update-driver-geo?access_token=%s&userId=%s&currentLocation=%s"),
    GET_NEARBY_DRIVERS("/v1/deliveries/nearby-driver?access_token=%s"),
    DECLINE_DELIVERY("/v1/deliveries/decline-trip?access_token=%s"),
    HISTORY_CUSTOMER_DELIVERIES("/v1/deliveries/delivery-by-customer?access_token=%s"),
    HISTORY_DRIVER_DELIVERIES("/v1/deliveries/delivery-by-driver?access_token=%s"),
    MAKE_DELIVERIES("/v1/deliveries?access_token=%s"),
    GET_DELIVERY_STATUS("/v1/deliveries/is-delivered?access_token=%s"),

    ADD_DELIVERY("/v1/deliveries/add?access_token=%s"),
    GET_DRIVERS("/v1/drivers?access_token=%s"),
    GET_COURIERS("/v1/couriers?access_token=%s"),
    VEHICLE_BY_ID("/v1/vehicles/%s?access_token=%s"),
    DRIVER_BY_ID("/v1/drivers/%s?access_token=%s"),
    PUSH_NOTIFICATION(""),;

    /**
     * Set once by the constructor and only read afterwards through getRoute.
     */
    private String mRoute;

    Route(String route) {
        mRoute = route;
    }

    public String getRoute() {
        return mRoute;
    }
}
