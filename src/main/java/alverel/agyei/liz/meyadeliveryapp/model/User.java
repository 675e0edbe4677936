/*
 * Holds an account as Strings, converted with Gson in both directions and passed as a Serializable
 * intent extra, as a delivery request does with its customer. Each field stays null when the JSON
 * lacks it, and the getters return it unchanged, so callers must handle null themselves.
 */
package alverel.agyei.liz.meyadeliveryapp.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The signed-in account (or a customer in a request). id holds the login's access token and
 * userId the account id.
 */
public class User implements Serializable {

    private String id;
    /**
     * BackgroundService sends this id with every driver location update.
     */
    private String userId;
    private String username;
    private String password;
    private String email;
    /**
     * openBottomSheetDialog prints the first and last name with the phone number and shows empty
     * text for any that is null.
     */
    private String firstName;
    private String lastName;
    private String phone;
    private String roleId;
    private String profileImage;

    public User() {}

    public String toJSON() {
        return new Gson().toJson(this);
    }

    /**
     * Null input yields null.
     */
    public static User fromJSON(String user) {
        return new Gson().fromJson(user, User.class);
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getUserId() { return userId; }

    public void setUserId(String userId) { this.userId = userId; }

    public String getUsername() { return username; }

    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getFirstName() { return firstName; }

    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }

    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getPhone() { return phone; }

    public void setPhone(String phone) { this.phone = phone; }

    public String getRoleId() { return roleId; }

    public void setRoleId(String roleId) { this.roleId = roleId; }

    public String getProfileImage() { return profileImage; }

    public void setProfileImage(String profileImage) { this.profileImage = profileImage; }
}
