/*
 * Application class that, on start, replaces the default typefaces with one bundled font, builds
 * the shared Requests client into the static request field that the activities call, and starts
 * OneSignal with a custom handler for received notifications. The static fields mediaPlayer and
 * gpsService hold objects shared across the app. GenerateMarkerTask reverse-geocodes a recipient
 * location and a customer location off the main thread. Only if the search screen is visible does
 * it broadcast the delivery together with the two place names.
 */
package alverel.agyei.liz.meyadeliveryapp;

import android.content.Intent;
import android.location.Address;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.geocoder.android.AndroidGeocoder;
import com.onesignal.OneSignal;

import java.util.List;
import java.util.Locale;

import alverel.agyei.liz.meyadeliveryapp.model.Delivery;
import alverel.agyei.liz.meyadeliveryapp.model.Location;
import alverel.agyei.liz.meyadeliveryapp.services.BackgroundService;
import alverel.agyei.liz.meyadeliveryapp.services.MyNotificationReceivedHandler;
import alverel.agyei.liz.meyadeliveryapp.utils.FontsOverride;
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.Requests;

public class App extends MultiDexApplication {

    public static boolean isReleased = false;


    /**
     * Set once in onCreate. It stays null if initialization throws before getInstance runs.
     */
    public  static Requests request;


    @Override
    public void onCreate() {
        super.onCreate();
        // All four typeface slots point at the same light font, so text using any default family
        // renders in it.
        FontsOverride.setDefaultFont(this,"DEFAULT", "font/sf_ui_display_light.otf");
        FontsOverride.setDefaultFont(this,"MONOSPACE", "font/sf_ui_display_light.otf");
        FontsOverride.setDefaultFont(this,"SERIF", "font/sf_ui_display_light.otf");
        FontsOverride.setDefaultFont(this,"SANS_SERIF", "font/sf_ui_display_light.otf");

        try {

            // The SDK is initialized and switched to production before getInstance, so the shared
            // instance is fetched only after both calls.
            Requests.initializeSdk(getApplicationContext());
            Requests.useProduction();

            request = Requests.getInstance();
            // With in-focus displaying set to None, OneSignal shows nothing while the app is in
            // front, which leaves MyNotificationReceivedHandler to react to the notification.
            OneSignal.startInit(this)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .setNotificationReceivedHandler(new MyNotificationReceivedHandler())
                    .init();
        }catch (Exception e){

            // Errors from any setup step are only printed, so the app still starts.
            e.printStackTrace();
        }


    }
    public static MediaPlayer mediaPlayer;




    public static BackgroundService gpsService;



    /**
     * Params must be (recipient Location, customer Location, delivery JSON string). Results come
     * back as [recipient name, customer name].
     */
    class GenerateMarkerTask extends AsyncTask<Object, Void, String[]> {

        AndroidGeocoder geocoder = null;
        LatLng position = null;
        Location recipientLocation =null;
        Location customerLocation =null;
        String json = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            geocoder = new AndroidGeocoder(getApplicationContext(), Locale.getDefault());
            // The Mapbox token is set on the UI thread before doInBackground uses the geocoder.
            geocoder.setAccessToken(getString(R.string.map_access_token));
        }

        @Override
        protected String[] doInBackground(Object... params) {
            // An entry stays null when its location is null or the lookup throws or finds nothing.
            // It is empty only when a match has no feature name.
            String address[] = new String[2];
            json = (String)params[2];

            if (params[0] != null) {
                recipientLocation = (Location) params[0];
                position = new LatLng(recipientLocation.getLat(), recipientLocation.getLng());
                try {
                    // Asks for at most one match and keeps only its feature name.
                    List<Address> addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        if (addresses.get(0).getFeatureName() != null) {
                            address[0] = addresses.get(0).getFeatureName();
                        } else {
                            address[0] = "";
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (params[1] != null) {
                customerLocation = (Location) params[1];
                position = new LatLng(customerLocation.getLat(), customerLocation.getLng());
                try {
                    List<Address> addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        System.out.println("::::::::::::::"+addresses);
                        if (addresses.get(0).getFeatureName() != null) {
                            address[1] = addresses.get(0).getFeatureName();
                        } else {
                            address[1] = "";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return address;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);

            // The result is broadcast only while SearchDriverActivity is visible; otherwise the
            // geocoding work is discarded.
            boolean isVisible =  SearchDriverActivity.Companion.isScreenVisible();

            if(isVisible){
                // This action differs from the driver broadcast that AlertDialogActivity listens
                // for. The delivery is parsed from the JSON passed as the third param.
                Intent intent = new Intent("notification_broadcast_user_intent");
                intent.putExtra("del_data", Delivery.fromJSON(json));
                intent.putExtra("customerLocation",result[1]);
                intent.putExtra("recipientLocation", result[0]);
                sendBroadcast(intent);
                System.out.println(":::::::::::::Notification Opened Send broadcast");
            }else {
                System.out.println(":::::::::::::Not Send broadcast");
            }

        }
    }



}
