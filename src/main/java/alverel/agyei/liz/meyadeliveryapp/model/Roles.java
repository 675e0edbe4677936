/*
 * Parses one role from JSON with Gson; its id and name have no getters here.
 */
package alverel.agyei.liz.meyadeliveryapp.model;

import com.google.gson.Gson;

/**
 * An account role; the list is cached with Gson.
 */
public class Roles {

    private String id;
    private String name;

    public Roles() {}

    public static Roles fromJSON(String role) {
        return new Gson().fromJson(role, Roles.class);
    }
}
