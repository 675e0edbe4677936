/*
 * Keeps the app's small persistent state in one private SharedPreferences file, reached through a
 * single lazily created instance from getInstance. Scalars and strings go straight into
 * preferences, while model objects (users, drivers, deliveries, customers and role lists) are
 * turned into JSON by one shared Gson and stored as strings under keys from Config. Writers are
 * synchronized and mostly use commit, so the value is on disk when they return. Readers are
 * unsynchronized and fall back to defaults when a key is absent: 0, false, an empty string, null
 * or a fresh object.
 */
package alverel.agyei.liz.meyadeliveryapp.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import alverel.agyei.liz.meyadeliveryapp.model.Customer;
import alverel.agyei.liz.meyadeliveryapp.model.Delivery;
import alverel.agyei.liz.meyadeliveryapp.model.Driver;
import alverel.agyei.liz.meyadeliveryapp.model.Roles;
import alverel.agyei.liz.meyadeliveryapp.model.User;

import static alverel.agyei.liz.meyadeliveryapp.utils.Config.*;

public class Cache {
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private static Cache mDSSCache;
    private Gson mGson;
    /**
     * Name of the preferences file that holds every key below; MODE_PRIVATE limits it to this app.
     */
    private static final String CACHE = "DSSCACHE";

    private Cache(Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        mGson = new Gson();
    }

    public static Cache getInstance(Context context) {
        // Only the first caller's context is kept, because later calls find the instance already
        // built and ignore their argument.
        if (mDSSCache == null) mDSSCache = new Cache(context);
        return mDSSCache;
    }

    public synchronized void putInt(String tag, int value) {
        // commit writes synchronously and returns whether it succeeded, and the result is ignored
        // here; every other put and save method does the same except saveDeliveryStatus.
        mSharedPreferences.edit().putInt(tag, value).commit();
    }

    public synchronized void putLong(String tag, long value) {
        mSharedPreferences.edit().putLong(tag, value).commit();
    }

    /**
     * Same storage as putLong: the count is an ordinary long under the given tag and is read back
     * with getLong.
     */
    public synchronized void putFavouriteCount(String tag, long value) {
        mSharedPreferences.edit().putLong(tag, value).commit();
    }

    public int getInt(String tag) {
        // An absent key reads as 0, the same as a stored 0; hasInt tells the two apart.
        return mSharedPreferences.getInt(tag, 0);
    }

    public boolean hasInt(String tag) {
        // Checks only that the key exists, whatever its type, so this is also true for a key
        // written by putLong or putString.
        return mSharedPreferences.contains(tag);
    }

    public long getLong(String tag) {
        return mSharedPreferences.getLong(tag, 0l);
    }

    public synchronized void putBool(String tag, boolean value) {
        mSharedPreferences.edit().putBoolean(tag, value).commit();
    }

    public boolean getBool(String tag) {
        return mSharedPreferences.getBoolean(tag, false);
    }

    public synchronized void userSignedIn(boolean signedIn) {
        // Stored under Config.SIGNED_IN; getUserSignedIn yields false until this has been called.
        putBool(SIGNED_IN, signedIn);
    }

    public boolean getUserSignedIn() {
        return getBool(SIGNED_IN);
    }

    public synchronized void putString(String tag, String value) {
        mSharedPreferences.edit().putString(tag, value).commit();
    }

    public synchronized void saveUrl(String url) {
        mSharedPreferences.edit().putString("APP_URL", url).commit();
    }

    public synchronized void saveAccountPhone(String account) {
        mSharedPreferences.edit().putString("ACCOUNT_PHONE", account).commit();
    }

    public synchronized void saveToken(String token) {
        mSharedPreferences.edit().putString("ACCOUNT_TOKEN", token).commit();
    }

    public synchronized void saveStatus(String status) {
        // The literal key "DELIVERY_STATUS" differs in case from Config.DELIVERY_STATUS
        // ("delivery_status"), so saveStatus/getStatus and saveDeliveryStatus/getDeliveryStatus
        // hold two separate values.
        mSharedPreferences.edit().putString("DELIVERY_STATUS", status).commit();
    }

    public synchronized void saveRole(String role) {
        mSharedPreferences.edit().putString("ACCOUNT_ROLE", role).commit();
    }

    public synchronized void saveAccountName(String name) {
        mSharedPreferences.edit().putString("ACCOUNT_NAME", name).commit();
    }

    public String getString(String tag) {
        // Absent keys read as an empty string, unlike getDeliveryCustomer, which yields null.
        return mSharedPreferences.getString(tag, "");
    }

    public String getURL() {
        return "https://" + mSharedPreferences.getString("APP_URL", "") + "/wallet";
    }

    public String getAccountName() {
        return mSharedPreferences.getString("ACCOUNT_NAME", "");
    }

    public String getToken() {
        return mSharedPreferences.getString("ACCOUNT_TOKEN", "");
    }

    public String getStatus() {
        return mSharedPreferences.getString("DELIVERY_STATUS", "");
    }

    public String getRole() {
        return mSharedPreferences.getString("ACCOUNT_ROLE", "");
    }

    public String getAccountPhone() {
        return mSharedPreferences.getString("ACCOUNT_PHONE", "");
    }

    public String getStringWith0Default(String tag) {
        // An absent key reads as "0" rather than as an empty string, for callers that parse the
        // value as a number.
        return mSharedPreferences.getString(tag, "0");
    }

    public synchronized void storeUserProfile(User user) {
        // Prints the user object to standard output before storing it.
        System.out.println(":::::::::::::" + user);
        // An anonymous TypeToken subclass captures the full type for Gson; every object read and
        // write below uses the same pattern.
        Type type = new TypeToken<User>() {
        }.getType();
        mSharedPreferences.edit().putString(USER_PROFILE, mGson.toJson(user, type)).commit();
    }

    public User getUser() {
        Type type = new TypeToken<User>() {
        }.getType();
        // Gson returns null for a null string, so when no profile has been saved a new empty User
        // is returned instead of null.
        User user = mGson.fromJson(mSharedPreferences.getString(USER_PROFILE, null), type);
        return (user == null ? new User() : user);
    }

    public synchronized void storeDriverProfile(Driver driver) {
        Type type = new TypeToken<Driver>() {
        }.getType();
        mSharedPreferences.edit().putString(DRIVER_PROFILE, mGson.toJson(driver, type)).commit();
    }

    public synchronized void storeFullDriverProfile(Driver driver) {
        Type type = new TypeToken<Driver>() {
        }.getType();
        // Kept apart from DRIVER_PROFILE, so storeDriverProfile and storeFullDriverProfile never
        // overwrite each other; getDriver and getFullDriver read each one back.
        mSharedPreferences.edit().putString(FULL_DRIVER_PROFILE, mGson.toJson(driver, type)).commit();
    }

    public synchronized void storeCurrentDriver(Driver driver) {
        Type type = new TypeToken<Driver>() {
        }.getType();
        mSharedPreferences.edit().putString(CURRENT_DRIVER, mGson.toJson(driver, type)).commit();
    }

    public Driver getCurrentDriver() {
        Type type = new TypeToken<Driver>() {
        }.getType();
        // Returns null when no current driver has been stored; getCurrentDelivery and
        // getCurrentUser behave the same way.
        return mGson.fromJson(mSharedPreferences.getString(CURRENT_DRIVER, null), type);
    }

    public synchronized void storeCurrentDelivery(Delivery delivery) {
        Type type = new TypeToken<Delivery>() {
        }.getType();
        mSharedPreferences.edit().putString(CURRENT_DELIVERY, mGson.toJson(delivery, type)).commit();
    }

    public Delivery getCurrentDelivery() {
        Type type = new TypeToken<Delivery>() {
        }.getType();
        return mGson.fromJson(mSharedPreferences.getString(CURRENT_DELIVERY, null), type);
    }

    public synchronized void storeCurrentUser(User user) {
        Type type = new TypeToken<User>() {
        }.getType();
        mSharedPreferences.edit().putString(CURRENT_USER, mGson.toJson(user, type)).commit();
    }

    public User getCurrentUser() {
        Type type = new TypeToken<User>() {
        }.getType();
        return mGson.fromJson(mSharedPreferences.getString(CURRENT_USER, null), type);
    }

    public Driver getDriver() {
        Type type = new TypeToken<Driver>() {
        }.getType();
        Driver user = mGson.fromJson(mSharedPreferences.getString(DRIVER_PROFILE, null), type);
        return (user == null ? new Driver() : user);
    }

    public Driver getFullDriver() {
        Type type = new TypeToken<Driver>() {
        }.getType();
        Driver user = mGson.fromJson(mSharedPreferences.getString(FULL_DRIVER_PROFILE, null), type);
        return (user == null ? new Driver() : user);
    }

    public synchronized void storeRoles(List<Roles> roles) {
        Type type = new TypeToken<List<Roles>>() {
        }.getType();
        mSharedPreferences.edit().putString(ROLES, mGson.toJson(roles, type)).commit();
    }

    public ArrayList<String> getCompletedDeliveryIds() {
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        ArrayList<String> completedDeliveryIds = mGson.fromJson(mSharedPreferences.getString(COMPLETED_DELIVERY_IDS, null), type);
        // With nothing stored, a new empty list with capacity 2 is returned. Changes to the
        // returned list are not saved unless they are written back.
        return completedDeliveryIds == null ? new ArrayList<>(2) : completedDeliveryIds;
    }

    public synchronized void storeCompletedDeliveryIds(String id) {
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        // Reads through getCompletedDeliveryIds, so an empty store starts from an empty list; an
        // id that is already present causes no write at all.
        ArrayList<String> completedDeliveryIds = getCompletedDeliveryIds();

        // keeps the two newest ids; a new id drops the oldest, at the front
        if(!completedDeliveryIds.contains(id)) {
            // Example: [a] plus b gives [a, b], then c gives [b, c], then d gives [c, d].
            if (completedDeliveryIds.size() == 2) {
                completedDeliveryIds.remove(0);
                completedDeliveryIds.add(id);
            } else {
                completedDeliveryIds.add(id);
            }

            // Written back, as a JSON array of strings, only when an id was added.
            mSharedPreferences.edit().putString(COMPLETED_DELIVERY_IDS, mGson.toJson(completedDeliveryIds, type)).commit();
        }
    }

    public List<Roles> getRoles() {
        Type type = new TypeToken<List<Roles>>() {
        }.getType();
        // Reading with the List<Roles> token makes Gson build each element as Roles rather than as
        // a generic map.
        List<Roles> currentRoles = mGson.fromJson(mSharedPreferences.getString(ROLES, null), type);
        // With no stored roles an empty LinkedList is returned, never null.
        return currentRoles == null ? new LinkedList<>() : currentRoles;
    }

    public void saveDelivery(Delivery delivery) {
        Type type = new TypeToken<Delivery>() {
        }.getType();
        // Stored under Config.DELIVERY, separate from CURRENT_DELIVERY; getDelivery yields null
        // until this has run.
        mSharedPreferences.edit().putString(DELIVERY, mGson.toJson(delivery, type)).commit();
    }

    public Delivery getDelivery() {
        Type type = new TypeToken<Delivery>() {
        }.getType();
        return mGson.fromJson(mSharedPreferences.getString(DELIVERY, null), type);
    }

    public void saveCustomer(Customer customer) {
        Type type = new TypeToken<Customer>() {
        }.getType();
        mSharedPreferences.edit().putString(CUSTOMER, mGson.toJson(customer, type)).commit();
    }

    public Customer getCustomer() {
        Type type = new TypeToken<Customer>() {
        }.getType();
        return mGson.fromJson(mSharedPreferences.getString(CUSTOMER, null), type);
    }

    public void saveDeliveryCustomer(String customer) {
        mSharedPreferences.edit().putString(DELIVERY_CUSTOMER, customer).commit();
    }

    public String getDeliveryCustomer() {
        // The raw string is stored without JSON, and an absent key reads as null rather than as an
        // empty string.
        return mSharedPreferences.getString(DELIVERY_CUSTOMER, null);
    }

    public void saveDeliveryStatus(String status) {
        // apply updates the in-memory value at once and queues the disk write, unlike the commit
        // used elsewhere; getDeliveryStatus sees the new value straight away.
        mSharedPreferences.edit().putString(DELIVERY_STATUS, status).apply();
    }

    public String getDeliveryStatus() {
        return mSharedPreferences.getString(DELIVERY_STATUS, "");
    }

    public void saveUserStatus(Intent intent) {
        // When the intent has no extras nothing is saved, and any status stored earlier stays as
        // it was.
        if (intent.getExtras() != null) {
            JUtils.savePreferencesBundle(mSharedPreferences.edit(), USER_STATUS, intent.getExtras());
        }
    }

    public Intent getUserStatus() {
        // Always returns a new Intent whose extras are the bundle JUtils.loadPreferencesBundle
        // rebuilds from the USER_STATUS entries.
        Intent intent = new Intent();
        intent.putExtras(JUtils.loadPreferencesBundle(mSharedPreferences, USER_STATUS));
        return intent;
    }

}
