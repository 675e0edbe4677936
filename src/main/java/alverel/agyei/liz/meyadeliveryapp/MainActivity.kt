/*
 * Runs the delivery map for both roles, picking the side once in onCreate from the cached role and
 * wiring either the driver's request receiver and speed dial or the customer's request button and
 * status receiver. GPS fixes feed currentLocation, which centres the camera on the first fix and
 * is handed to DeliveryActivity, and drivers also bind BackgroundService. Once the map is ready,
 * onMapReady restores a trip kept in the cache. A customer's trip is then followed through a
 * Firebase listener on the database root that passes changes on to DeliveryStatusListener.
 * Requests reach the driver by broadcast or intent, are shown in one dialog at a time and are
 * cleared by closeRequest. Every lifecycle callback is forwarded to the MapView, and onDestroy
 * detaches the listeners, the receiver and the service binding.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.Manifest
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.mapbox.api.directions.v5.DirectionsCriteria
import com.mapbox.api.directions.v5.MapboxDirections
import com.mapbox.api.directions.v5.models.DirectionsResponse
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.services.android.navigation.ui.v5.route.NavigationMapRoute
import com.onesignal.OneSignal
import io.github.yavski.fabspeeddial.FabSpeedDial
import retrofit2.Call
import retrofit2.Response
import alverel.agyei.liz.meyadeliveryapp.Fragments.FullScreenTripCostDialogFragment
import alverel.agyei.liz.meyadeliveryapp.listener.SimplifiedCallback
import alverel.agyei.liz.meyadeliveryapp.model.Courier
import alverel.agyei.liz.meyadeliveryapp.model.Delivery
import alverel.agyei.liz.meyadeliveryapp.model.Driver
import alverel.agyei.liz.meyadeliveryapp.model.User
import alverel.agyei.liz.meyadeliveryapp.services.BackgroundService
import alverel.agyei.liz.meyadeliveryapp.services.MyNotificationExtenderService
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import alverel.agyei.liz.meyadeliveryapp.utils.Config
import alverel.agyei.liz.meyadeliveryapp.utils.JUtils
import alverel.agyei.liz.meyadeliveryapp.utils.UIUpdater
import alverel.agyei.liz.meyadeliveryapp.utils.Utils
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * The map screen of both sides. A customer sees drivers and couriers, requests a delivery and
 * tracks it; a driver gets requests, picks up and ends trips. The cached role decides the side.
 */
class MainActivity : AppCompatActivity(), DialogInterface.OnDismissListener {

    var cache: Cache? = null
    var context: Context? = null
    var delivery: Delivery? = null
    var user: User? = null
    var currentLocation: Point? = null
    /**
     * True once the package is picked up: restored from the cached status when the map is ready,
     * set by a PACKAGE_PICKED_UP status, and reset to false when a trip starts or ends.
     */
    var isPickedUp = false
    /**
     * The request dialog on screen; showRequest dismisses the previous one before replacing it, so
     * at most one is shown.
     */
    var dialog: Dialog? = null
    var fabUser: View? = null
    var startNavigationBtn: View? = null
    var mapView: MapView? = null
    var mapboxMap: MapboxMap? = null
    var mapRoute: NavigationMapRoute? = null
    /**
     * The customer's marker for the driver; each tracking update removes it and adds a new one,
     * and after pickup its position is the route origin.
     */
    var driverMarker: Marker? = null
    var carRidersPositions: MutableList<LatLng>? = ArrayList()
    var motorRidersPositions: MutableList<LatLng>? = ArrayList()
    /**
     * Fixed in onCreate from the cached role; every later choice between the two sides reads it,
     * including which receiver onDestroy unregisters.
     */
    private var isDriver = false
    /**
     * Destination of the last route fetchRoute drew; the navigation button opens it in an external
     * app and does nothing while it is null.
     */
    private var navigationTarget: Point? = null
    /**
     * The Firebase listener attached while a customer follows a trip, null otherwise, so
     * stopTracking can run at any time.
     */
    private var trackingListener: ValueEventListener? = null
    /**
     * Bound only for drivers in startLocation and unbound in onDestroy.
     */
    private val gpsConnection = GpsServiceConnection()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mapbox must be initialised with the token before setContentView inflates the MapView.
        Mapbox.getInstance(this, getString(R.string.map_access_token))
        setContentView(R.layout.activity_main)
        context = this
        cache = Cache.getInstance(this)
        isDriver = cache?.role == "driver"
        mapView = findViewById(R.id.mapView)
        fabUser = findViewById(R.id.fabUser)
        startNavigationBtn = findViewById(R.id.startNavigationBtn)
        // From here the MapView needs every lifecycle callback, which the overrides below pass on.
        mapView?.onCreate(savedInstanceState)
        startNavigationBtn?.setOnClickListener {
            val target = navigationTarget
            // A target at latitude 5.6 and longitude -0.2 gives the URI
            // google.navigation:q=5.6,-0.2.
            if (target != null) startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=${target.latitude()},${target.longitude()}")))
        }
        // Pushes reach this device through the tag that names the signed-in account.
        runOnUiThread(EnableSubscriptionRunnable)
        // The value is the prefix plus the cached id, so driver 42 is tagged driver_42.
        OneSignal.sendTag("delivery_channel", if (isDriver) "driver_${cache?.driver?.id}" else "user_${cache?.customer?.id}")
        if (isDriver) {
            val speedDial = findViewById<FabSpeedDial>(R.id.fabSpeedDial)
            speedDial.visibility = View.VISIBLE
            speedDial.setMenuListener(MainActivityMenuListener(this))
            findViewById<View>(R.id.requestDeliveryBtn).visibility = View.GONE
            // Each side registers only its own receiver, the same one onDestroy unregisters.
            registerReceiver(driverReceiver, IntentFilter(Config.KEY_NOTIFICATION_BROADCAST_DRIVER_INTENT))
        } else {
            findViewById<View>(R.id.requestDeliveryBtn).setOnClickListener {
                val intent = Intent(this, DeliveryActivity::class.java)
                // currentLocation is still null here if no fix has arrived yet.
                intent.putExtra("currentLoc", currentLocation)
                // The result returns through onActivityResult with the same request code.
                startActivityForResult(intent, Config.reqCodeDelivery)
            }
            registerReceiver(userReceiver, IntentFilter(Config.KEY_NOTIFICATION_BROADCAST_USER_INTENT))
        }
        // The map loads asynchronously; until this callback runs, mapboxMap and mapRoute are null
        // and every call through them is skipped.
        mapView?.getMapAsync { map ->
            mapboxMap = map
            mapRoute = NavigationMapRoute(mapView!!, map)
            // A fix that arrived before the map existed could not move the camera, so it is
            // applied now.
            currentLocation?.let { animateCamera(LatLng(it.latitude(), it.longitude())) }
            onMapReady()
        }
        // Without the permission, location starts only once onRequestPermissionsResult reports it
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocation()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }
        // The launching intent is handled as well, so a notification tap that starts the screen
        // shows its request; later intents come through onNewIntent.
        handleIntent(intent)
    }

    /**
     * Runs only after the map exists, because restoring routes and markers needs mapboxMap.
     */
    private fun onMapReady() {
        if (isDriver) {
            // Restart with a trip under way: route to the next stop and show the trip button.
            val underWay = cache?.currentDelivery
            if (underWay != null) RestoreDriverStatusRunnable(this, underWay, cache?.currentUser).run()
        } else {
            App.request.getAllDrivers(cache?.user?.id, GetDriversListener(this, this))
            App.request.getAllCouriers(cache?.user?.id, GetCouriersListener(this))
            delivery = cache?.currentDelivery
            // The cached status restores the picked-up flag after a restart.
            isPickedUp = cache?.deliveryStatus == Config.PACKAGE_PICKED_UP
            // Tracking resumes only for a trip still stored in the cache.
            if (delivery != null) startTracking()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested, so only the first result is read; an empty array from
        // a cancelled request starts nothing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) startLocation()
    }

    /**
     * Stores each fix as a Point in longitude, latitude order, and centres the camera only on the
     * first one so later fixes do not pull the map away from where the user panned.
     */
    private val locationListener = LocationListener { location ->
        val first = currentLocation == null
        currentLocation = Point.fromLngLat(location.longitude, location.latitude)
        if (first) animateCamera(LatLng(location.latitude, location.longitude))
    }

    private fun startLocation() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // The last known fix, if any, goes through the same listener so the camera can centre
            // before a fresh fix arrives.
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { locationListener.onLocationChanged(it) }
            // Updates come at most every 5000 ms and only after 10 m of movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 10f, locationListener)
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        if (isDriver) {
            // BIND_AUTO_CREATE creates BackgroundService if needed, and it keeps sending fixes
            // while this screen stays bound.
            bindService(Intent(this, BackgroundService::class.java), gpsConnection, Context.BIND_AUTO_CREATE)
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder(this)
                        .setMessage("Your GPS seems to be disabled, do you want to enable it?")
                        .setPositiveButton("Yes") { _, _ -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                        .setNegativeButton("No", BuildAlertNoGpsClickListener)
                        .show()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * A tapped request notification brings the request's extras; a decline made elsewhere brings
     * action=close.
     */
    private fun handleIntent(intent: Intent) {
        // A close wins over request extras, and customers never show a request from an intent.
        if (intent.getStringExtra("action") == "close") closeRequest()
        else if (isDriver && intent.hasExtra("del_data")) showRequest(intent)
    }

    private val driverReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A status of cancel closes the open request; any other broadcast, including one
            // without a status, is shown as a request.
            if (intent.getStringExtra("status") == "cancel") closeRequest() else showRequest(intent)
        }
    }

    private val userReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateUserUIAfterPushNotification(intent)
        }
    }

    /**
     * Shows an incoming request with accept (PositiveClickListener) and decline.
     */
    private fun showRequest(intent: Intent) {
        // An intent without del_data returns before anything changes, so the current request and
        // dialog stay as they are.
        delivery = intent.getSerializableExtra("del_data") as Delivery? ?: return
        user = intent.getSerializableExtra("user") as User?
        Utils.playBeep(this)
        dialog?.dismiss()
        dialog = JUtils.createNGIFDialog(this, "REQUEST FOR DELIVERY",
                "Deliver a ${delivery?.packageName} from ${intent.getStringExtra("customerLocation")} to ${intent.getStringExtra("recipientLocation")}",
                PositiveClickListener(this), View.OnClickListener {
            // Captured before closeRequest, which may clear the field, so the decline still
            // carries the delivery.
            val declined = delivery
            closeRequest()
            App.request.declineDelivery(declined?.toJSON(), cache?.driver?.id, ToggleRequestListener())
        })
        dialog?.show()
    }

    /**
     * Shared by the decline button, a cancel broadcast and a close intent.
     */
    private fun closeRequest() {
        MyNotificationExtenderService.isAccepted = false
        Utils.stopBeep()
        dialog?.dismiss()
        // With a status cached the trip is under way and its stored delivery and user are kept;
        // otherwise the request leaves nothing behind.
        if (cache?.deliveryStatus.isNullOrEmpty()) {
            cache?.storeCurrentDelivery(null)
            cache?.storeCurrentUser(null)
            delivery = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // SearchDriverActivity answers with 7777 through DeliveryActivity once a driver is found.
        if (requestCode == Config.reqCodeDelivery && resultCode == Config.reqCodeDelivery && data != null) {
            // A new trip starts unpicked, and startTracking replaces any listener left from an
            // earlier one.
            delivery = data.getSerializableExtra("delivery") as Delivery?
            isPickedUp = false
            startTracking()
        }
    }

    /**
     * Follows the driver through the customer's node (DeliveryStatusListener).
     */
    private fun startTracking() {
        // Removing the old listener first keeps at most one attached to the root.
        stopTracking()
        findViewById<View>(R.id.requestDeliveryBtn).visibility = View.GONE
        val tracked = delivery
        val reference = FirebaseDatabase.getInstance().reference
        val listener = DeliveryStatusListener(this, tracked, reference)
        // DeliveryStatusListener takes a missing customer node for a delivered trip, so it hears the
        // root only once the driver's accept has written that node.
        var accepted = false
        trackingListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Once the customer node has appeared, accepted stays true, so a later snapshot
                // without it is passed on and read as delivered.
                accepted = accepted || snapshot.hasChild(tracked?.customerId)
                if (accepted) listener.onDataChange(snapshot)
            }
            override fun onCancelled(error: DatabaseError) = listener.onCancelled(error)
        }
        // Attached to the root, so a change anywhere in the database calls onDataChange.
        reference.addValueEventListener(trackingListener!!)
    }

    private fun stopTracking() {
        // Does nothing when no listener is attached.
        trackingListener?.let { FirebaseDatabase.getInstance().reference.removeEventListener(it) }
        trackingListener = null
    }

    /**
     * The customer's side of the trip, from pushes (through MyNotificationExtenderService) and from
     * DeliveryStatusListener.
     */
    fun updateUserUIAfterPushNotification(intent: Intent) {
        // An unknown or missing status is ignored.
        when (intent.getStringExtra("status")) {
            Config.PACKAGE_PICKED_UP -> {
                isPickedUp = true
                val target = delivery?.recipientLocation
                val from = driverMarker?.position
                // Without a driver marker or a recipient location only the flag changes and no
                // route is drawn.
                if (target != null && from != null) {
                    fetchRoute(Point.fromLngLat(from.longitude, from.latitude), Point.fromLngLat(target.lng, target.lat))
                }
            }
            Config.PACKAGE_TRACKING -> {
                // Coordinates arrive as strings; a missing or unparsable one skips the update and
                // keeps the old marker.
                val lat = intent.getStringExtra("lat")?.toDoubleOrNull()
                val lng = intent.getStringExtra("lng")?.toDoubleOrNull()
                if (lat != null && lng != null) {
                    driverMarker?.let { mapboxMap?.removeMarker(it) }
                    driverMarker = addMarker(R.drawable.ic_map_marker, LatLng(lat, lng))
                }
            }
            Config.PACKAGE_DELIVERED -> {
                // The cached trip is read first, then the field; with neither, the status is
                // ignored and nothing is reset.
                val finished = cache?.currentDelivery ?: delivery ?: return
                stopTracking()
                delivery = null
                isPickedUp = false
                mapRoute?.removeRoute()
                findViewById<View>(R.id.requestDeliveryBtn).visibility = View.VISIBLE
                val costDialog = FullScreenTripCostDialogFragment()
                val args = Bundle()
                // Two decimals, so a cost of 12.5 is shown as 12.50.
                args.putString("cost", String.format("%.2f", finished.deliveryCost))
                args.putString("id", finished.id)
                costDialog.arguments = args
                // Added without the state check: a delivery can end while this screen is stopped.
                supportFragmentManager.beginTransaction().add(costDialog, FullScreenTripCostDialogFragment.TAG).commitAllowingStateLoss()
            }
        }
    }

    /**
     * The driver closes the trip-cost dialog: the trip ends on the server.
     */
    override fun onDismiss(dialogInterface: DialogInterface?) {
        // Fires for any dialog that has this activity as its dismiss listener; a customer, or a
        // driver without a delivery, does nothing.
        if (isDriver && delivery != null) {
            App.request.sendEndTrip(delivery?.id, EndTripListener(this))
        }
    }

    /**
     * Requests a driving route with full geometry and draws the first one in place of the route on
     * the map; flag true also shows the navigation button.
     */
    fun fetchRoute(origin: Point, destination: Point, flag: Boolean = false) {
        MapboxDirections.builder()
                .accessToken(getString(R.string.map_access_token))
                .origin(origin)
                .destination(destination)
                .profile(DirectionsCriteria.PROFILE_DRIVING)
                .overview(DirectionsCriteria.OVERVIEW_FULL)
                .build()
                .enqueueCall(object : SimplifiedCallback() {
                    override fun onResponse(call: Call<DirectionsResponse>, response: Response<DirectionsResponse>) {
                        // A response with no routes returns here, leaving the old route and target
                        // as they were.
                        val route = response.body()?.routes()?.firstOrNull() ?: return
                        mapRoute?.removeRoute()
                        mapRoute?.addRoute(route)
                        navigationTarget = destination
                        if (flag) startNavigationBtn?.visibility = View.VISIBLE
                    }
                })
    }

    fun animateCamera(latLng: LatLng) {
        // Zoom level 14; before the map is ready nothing moves.
        mapboxMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0))
    }

    /**
     * Called from request callbacks, so the marker is added on the UI thread.
     */
    fun setCurrentMarkerPositionWithIcon(driver: Driver?, iconRes: Int, courier: Courier?) {
        // The driver's location wins over the courier's; with neither, no marker is added.
        val location = driver?.currentLocation ?: courier?.currentLocation ?: return
        runOnUiThread { addMarker(iconRes, LatLng(location.lat, location.lng)) }
    }

    /**
     * Returns null before the map is ready; the vector drawable is turned into a bitmap because
     * IconFactory builds icons from bitmaps.
     */
    private fun addMarker(iconRes: Int, position: LatLng) = mapboxMap?.addMarker(MarkerViewOptions()
            .icon(IconFactory.getInstance(this).fromBitmap(Utils.getBitmapFromVectorDrawable(this, iconRes)))
            .position(position))

    /**
     * The trip details: who sends what to whom.
     */
    fun openBottomSheetDialog(view: View, user: User?, delivery: Delivery?) {
        val sheet = BottomSheetDialog(view.context)
        sheet.setContentView(R.layout.trip_details_sheet)
        // Missing names, phone and place names print as empty text, while the other missing fields
        // print as null.
        sheet.findViewById<TextView>(R.id.tripDetailsText)?.text =
                "Customer: ${user?.firstName ?: ""} ${user?.lastName ?: ""} ${user?.phone ?: ""}\n" +
                "Package: ${delivery?.packageName}\n" +
                "From: ${delivery?.customerLocationName ?: ""}\n" +
                "To: ${delivery?.recipientFullName} ${delivery?.recipientPhoneNumber}, ${delivery?.recipientLocationName ?: ""}"
        sheet.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handled items return true, and any other item goes to the superclass.
        when (item?.itemId) {
            R.id.action_profile -> startActivity(Intent(this, ProfileActivity::class.java))
            R.id.action_history -> startActivity(Intent(this, RideHistoryActivity::class.java))
            R.id.action_faq -> startActivity(Intent(this, FaqActivity::class.java))
            R.id.action_payment -> startActivity(Intent(this, SmartCardPayment::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        // True only between onResume and onPause; kept in the companion, so it is shared by every
        // instance of the screen.
        isScreenVisible = true
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        isScreenVisible = false
        mapView?.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are removed so Firebase and location callbacks no longer reach a destroyed
        // screen.
        stopTracking()
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        try {
            // Unregistering or unbinding something never registered, such as a driver who never
            // granted location, throws; the exception is printed and the MapView is still
            // destroyed.
            unregisterReceiver(if (isDriver) driverReceiver else userReceiver)
            if (isDriver) unbindService(gpsConnection)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mapView?.onDestroy()
    }

    override fun attachBaseContext(newBase: Context) {
        // The Calligraphy wrapper makes inflated views use its configured fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    companion object {
        var mUIUpdater: UIUpdater? = null
        private var isScreenVisible = false

        /**
         * Lets code outside the activity check visibility without holding an instance.
         */
        fun isScreenVisible(): Boolean {
            return isScreenVisible
        }
    }
}
