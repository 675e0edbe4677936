/*
 * Holds a GPS listener inside a service so the driver's position keeps flowing while the service
 * exists. onCreate registers for updates, and each fix becomes the app's Location, is sent to the
 * server through App.request and, when the cache names a delivery customer, is written to that
 * customer's Firebase node. The binder hands clients the service itself. With no start command, a
 * service that is only bound, as MainActivity binds it, lives until its last client unbinds, and
 * stopTracking or onDestroy then removes the listener.
 */
package alverel.agyei.liz.meyadeliveryapp.services;

import android.app.Service;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import alverel.agyei.liz.meyadeliveryapp.App;
import alverel.agyei.liz.meyadeliveryapp.LoggingRequestListener;
import alverel.agyei.liz.meyadeliveryapp.model.Location;
import alverel.agyei.liz.meyadeliveryapp.utils.Cache;

/**
 * Tracks the driver from creation until stopTracking: each GPS fix goes to the server and, while a
 * trip's customer is cached, to that customer's Firebase node, which the customer's map follows.
 */
public class BackgroundService extends Service implements LocationListener {

    /**
     * The same limits as MainActivity's own updates: a fix at most every 5 s and only after 10 m
     * of movement.
     */
    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 10;

    private final LocationServiceBinder binder = new LocationServiceBinder();
    private LocationManager locationManager;

    /**
     * Lets a bound client reach the service instance, for example to call stopTracking.
     */
    public class LocationServiceBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Without a looper argument, fixes arrive on the thread that registered, here the main
            // thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
        } catch (SecurityException | IllegalArgumentException e) {
            // No location permission, or no GPS provider: nothing is tracked.
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The listener goes before super.onDestroy, so no fix arrives after the service is gone.
        stopTracking();
        super.onDestroy();
    }

    public void stopTracking() {
        // If registration failed in onCreate, this removal finds nothing and does nothing.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(android.location.Location fix) {
        Location location = new Location();
        location.setLat(fix.getLatitude());
        location.setLng(fix.getLongitude());
        Cache cache = Cache.getInstance(this);
        // The server gets the cached account id and the fix as JSON, for example
        // {"lat":5.6,"lng":-0.2}.
        App.request.updateDriverLocation(cache.getUser().getUserId(), new Gson().toJson(location), new LoggingRequestListener());
        String customerId = cache.getDeliveryCustomer();
        // With no delivery customer cached, only the server is updated.
        if (customerId != null) {
            // setValue replaces the whole node with lat and lng children read through the bean
            // getters, so it holds only the latest fix.
            FirebaseDatabase.getInstance().getReference().child(customerId).setValue(location);
        }
    }

    // Abstract before API 30, so they are implemented here.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // The provider callbacks only print to standard output.
        System.out.println("BackgroundService: " + provider + " status " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        System.out.println("BackgroundService: " + provider + " enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        System.out.println("BackgroundService: " + provider + " disabled");
    }
}
