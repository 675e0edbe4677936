/*
 * Parses a customer record from JSON with Gson; only the id is kept, and Gson drops any other
 * keys.
 */
package alverel.agyei.liz.meyadeliveryapp.model;

import com.google.gson.Gson;

/**
 * The customer record sent with a customer's login.
 */
public class Customer {

    private String id;

    public Customer() {}

    public static Customer fromJSON(String customer) {
        return new Gson().fromJson(customer, Customer.class);
    }

    public String getId() { return id; }
}
