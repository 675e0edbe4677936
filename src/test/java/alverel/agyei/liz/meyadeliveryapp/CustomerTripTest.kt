/*
 * Drives the customer side of a trip under Robolectric: the main map screen, the driver search
 * screen and the trip-cost dialog. Firebase writes and local broadcasts supply the driver's
 * updates. Each test starts from a reset backend and the signed-in customer intent that setUp
 * creates. mainScreen and search build their screens and keep the controllers in screen and
 * searchScreen, so a test can later stop and restart the exact screen a helper built. tracked
 * chains the request button, a search that finds a car driver, and the search result handed back
 * to the main screen, which is how tracking begins.
 */
package alverel.agyei.liz.meyadeliveryapp

import alverel.agyei.liz.meyadeliveryapp.Fragments.FullScreenTripCostDialogFragment
import alverel.agyei.liz.meyadeliveryapp.model.Delivery
import alverel.agyei.liz.meyadeliveryapp.model.Driver
import alverel.agyei.liz.meyadeliveryapp.model.Location
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import alverel.agyei.liz.meyadeliveryapp.utils.Config
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener
import android.Manifest
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CustomerTripTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so every read calls Cache.getInstance when it is used,
     * not once when the test object is built.
     */
    private val cache get() = Cache.getInstance(app)
    /**
     * Set in setUp for every test; mainScreen launches MainActivity with it as the signed-in
     * customer.
     */
    private lateinit var signedIn: Intent
    /**
     * Set only by mainScreen and searchScreen only by search; reading either before its helper has
     * run throws UninitializedPropertyAccessException.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private lateinit var searchScreen: ActivityController<SearchDriverActivity>

    @Before
    fun setUp() {
        // The reset must come before signIn so the sign-in lands in fresh state.
        TestSupport.reset()
        signedIn = TestSupport.signIn("esi.customer@meyadelivery.example", "customer123")
    }

    /**
     * Builds the app's model Location, not android.location.Location, with the given latitude and
     * longitude.
     */
    private fun loc(lat: Double, lng: Double) = Location().apply { this.lat = lat; this.lng = lng }

    private fun mainScreen(): MainActivity {
        // Permission and the last-known GPS fix are set before the activity is built, so its
        // startup can read the fix at 5.6, -0.19; mapShowsDriversAndCouriers asserts the camera
        // target is exactly that point.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                android.location.Location(LocationManager.GPS_PROVIDER).apply { latitude = 5.6; longitude = -0.19 })
        screen = Robolectric.buildActivity(MainActivity::class.java, signedIn).setup()
        val main = screen.get()
        // The screen is ready once two markers are on the map; the tests depend on that count.
        TestSupport.waitFor { main.mapboxMap?.markers?.size == 2 }
        return main
    }

    private fun search(type: String): SearchDriverActivity {
        // The same delivery del9 for customer c1 at cost 14.0 is used by every search. The search
        // screen reads it from the "mode", "cost" and "delivery" extras.
        val delivery = Delivery().apply {
            id = "del9"; customerId = "c1"; courierType = type; deliveryCost = 14.0
            customerLocation = loc(5.6, -0.19); recipientLocation = loc(5.65, -0.17)
        }
        val intent = Intent(app, SearchDriverActivity::class.java)
                .putExtra("mode", type).putExtra("cost", 14.0).putExtra("delivery", delivery)
        searchScreen = Robolectric.buildActivity(SearchDriverActivity::class.java, intent).setup()
        val search = searchScreen.get()
        // The loader is hidden when the search ends, whether a driver was found or not, so both
        // outcomes can be asserted afterwards.
        TestSupport.waitFor { search.loaderLin!!.visibility == View.GONE }
        return search
    }

    /** Request delivery on the main screen, a car driver found, track: back on the main screen. */
    private fun tracked(): MainActivity {
        val main = mainScreen()
        main.findViewById<View>(R.id.requestDeliveryBtn).performClick()
        // The request button starts DeliveryActivity for a result; the current location is passed
        // as a Point built longitude first (-0.19, 5.6).
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(DeliveryActivity::class.java.name, request.intent.component?.className)
        assertEquals(Point.fromLngLat(-0.19, 5.6), request.intent.getSerializableExtra("currentLoc"))
        // The search screen is built directly with type Car instead of through the form, and its
        // result is relayed by hand below.
        val search = search("Car")
        search.goToPaymentBtn!!.performClick()
        // Delivers the search's result code and intent to the main screen as the result of the
        // DeliveryActivity request; that result is what starts tracking.
        shadowOf(main).receiveResult(request.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        return main
    }

    /**
     * Decodes the route geometry as a precision-6 polyline and returns its last coordinate, or
     * null while no route is drawn. Before pick-up it is the customer's (-0.19, 5.6); after
     * pick-up it is the recipient's (-0.17, 5.65).
     */
    private fun routeEnd(main: MainActivity): Point? =
            main.mapRoute?.route?.let { LineString.fromPolyline(it.geometry()!!, 6).coordinates().last() }

    /**
     * All extras are strings, so coordinates travel as text such as "5.62". Idling the main looper
     * runs the registered receivers before the helper returns, so the caller can assert at once.
     */
    private fun broadcast(status: String, vararg extras: Pair<String, String>) {
        val intent = Intent(Config.KEY_NOTIFICATION_BROADCAST_USER_INTENT).putExtra("status", status)
        extras.forEach { intent.putExtra(it.first, it.second) }
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The cast is nullable: it gives null while no dialog with that tag has been added.
     */
    private fun costDialog(activity: FragmentActivity) =
            activity.supportFragmentManager.findFragmentByTag(FullScreenTripCostDialogFragment.TAG) as FullScreenTripCostDialogFragment?

    /** The screen is stopped after saving its state, the trip is delivered, the screen returns: the cost dialog shows. */
    private fun deliveredWhileStoppedShowsTheCostOnReturn(controller: ActivityController<out FragmentActivity>) {
        // State is saved before the broadcast arrives. A plain fragment commit after
        // saveInstanceState throws IllegalStateException, so the dialog can only appear if the
        // screen adds it allowing state loss.
        controller.pause().saveInstanceState(Bundle()).stop()
        broadcast(Config.PACKAGE_DELIVERED)
        // Restart, then idle, so the added dialog is actually shown before it is checked.
        controller.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(costDialog(controller.get())!!.dialog!!.isShowing)
        // The delivery's 14.0 cost is passed to the dialog as text with two decimals.
        assertEquals("14.00", costDialog(controller.get())!!.arguments!!.getString("cost"))
    }

    @Test
    fun mapShowsDriversAndCouriers() {
        val main = mainScreen()
        // Positions are compared as sets, so marker order does not matter; the camera target is
        // the last-known fix set in mainScreen.
        assertEquals(setOf(LatLng(5.6037, -0.1870), LatLng(5.6145, -0.2057)), main.mapboxMap!!.markers.map { it.position }.toSet())
        assertEquals(LatLng(5.6, -0.19), main.mapboxMap!!.cameraPosition.target)
    }

    @Test
    fun trackingFollowsTheDriversLocationUnderTheCustomersNode() {
        val main = tracked()
        // While a trip is tracked, the request button stays hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.requestDeliveryBtn).visibility)
        // The node keyed by the customer id c1 carries the driver's position; writing a Location
        // there acts as a driver update.
        val node = FirebaseDatabase.getInstance().reference.child("c1")
        node.setValue(loc(5.61, -0.2))
        TestSupport.waitFor { routeEnd(main) != null }
        // The driver marker takes the position written to the node.
        assertEquals(LatLng(5.61, -0.2), main.driverMarker!!.position)
        // Not picked up yet: the route leads to the customer.
        assertEquals(Point.fromLngLat(-0.19, 5.6), routeEnd(main))
        assertNull(costDialog(main))
        // The driver's end of trip removes the node: delivered.
        node.removeValue()
        // The removal is reported through the main looper; idling lets the screen react before the
        // cost is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("14.00", costDialog(main)!!.arguments!!.getString("cost"))
    }

    @Test
    fun pushesMoveTheDriverRouteToTheRecipientAndShowTheCost() {
        val main = tracked()
        // A tracking push moves the driver marker straight to the pushed coordinates.
        broadcast(Config.PACKAGE_TRACKING, "lat" to "5.62", "lng" to "-0.18")
        assertEquals(LatLng(5.62, -0.18), main.driverMarker!!.position)
        // After pick-up the route is redrawn, and its end becomes the recipient location of del9.
        broadcast(Config.PACKAGE_PICKED_UP)
        TestSupport.waitFor { routeEnd(main) != null }
        assertEquals(Point.fromLngLat(-0.17, 5.65), routeEnd(main))
        broadcast(Config.PACKAGE_DELIVERED)
        assertEquals("14.00", costDialog(main)!!.arguments!!.getString("cost"))
        // Delivery clears the drawn route and shows the request button again, ready for the next
        // order.
        assertNull(main.mapRoute!!.route)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.requestDeliveryBtn).visibility)
    }

    /** Delivered while the map screen is stopped: the trip-cost dialog is added allowing state loss, there on return. */
    @Test
    fun deliveredWhileStoppedKeepsTheTripCostForTheReturn() {
        tracked()
        // Uses the MainActivity controller that tracked left in screen.
        deliveredWhileStoppedShowsTheCostOnReturn(screen)
    }

    @Test
    fun searchFindsTheNearestCarDriverAndTrackReturnsIt() {
        val search = search("Car")
        // The found driver's details card is shown; the cost text is the 14.0 extra formatted with
        // two decimals.
        assertEquals(View.VISIBLE, search.driverDetailsLin!!.visibility)
        assertEquals("Kofi Mensah", search.driverName!!.text.toString())
        assertEquals("GR 1234-19", search.vehicleRN!!.text.toString())
        assertEquals("14.00", search.costTextView!!.text.toString())
        search.goToPaymentBtn!!.performClick()
        // The result code is Config.reqCodeDelivery; the result carries driver d1 and the delivery
        // del9 unchanged, and the search closes itself.
        assertEquals(Config.reqCodeDelivery, shadowOf(search).resultCode)
        val result = shadowOf(search).resultIntent
        assertEquals("d1", (result.getSerializableExtra("driver") as Driver).id)
        assertEquals("del9", (result.getSerializableExtra("delivery") as Delivery).id)
        assertTrue(search.isFinishing)
    }

    @Test
    fun searchFindsNoneWhenTheOnlyCarDriverIsOnATrip() {
        var busy = false
        // Marks d1, the driver the Car search otherwise finds, as on a trip. The flag is set only
        // on a response, and the search starts after it.
        App.request.updateDriverStatus("accepted", "d1", "onway", cache.user.id, object : RequestListener {
            override fun onBefore() {}
            override fun onResponse(response: MResponse?) { busy = true }
            override fun onError(e: Exception?) {}
        })
        TestSupport.waitFor { busy }
        val search = search("Car")
        assertEquals(View.VISIBLE, search.notFoundLin!!.visibility)
        assertEquals(View.GONE, search.driverDetailsLin!!.visibility)
        // The not-found message names the courier type that was searched for.
        assertTrue(search.textMessage!!.text.contains("No Car driver"))
        search.finishBtn!!.performClick()
        assertTrue(search.isFinishing)
    }

    @Test
    fun tripCostDialogShowsTheCostAndPayClosesTheTrip() {
        val main = mainScreen()
        val root = FirebaseDatabase.getInstance().reference
        // The node holds the delivery id and del9 is the cached current delivery before the dialog
        // is shown, so both can be seen being cleared.
        root.child("c1").setValue("del9")
        cache.storeCurrentDelivery(Delivery().apply { id = "del9" })
        // The dialog gets the cost as ready-formatted text and the delivery id as its arguments.
        FullScreenTripCostDialogFragment().apply { arguments = Bundle().apply { putString("cost", "14.00"); putString("id", "del9") } }
                .show(main.supportFragmentManager, FullScreenTripCostDialogFragment.TAG)
        shadowOf(Looper.getMainLooper()).idle()
        val view = costDialog(main)!!.view!!
        assertEquals("14.00", view.findViewById<TextView>(R.id.txtCost).text.toString())
        // Simply showing the dialog records del9 as completed and removes the customer's node;
        // both are asserted before any button is pressed.
        assertTrue(cache.completedDeliveryIds.contains("del9"))
        // The "unread" sentinel tells "no answer yet" apart from a read that returned null.
        var node: Any? = "unread"
        root.child("c1").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(s: DataSnapshot) { node = s.getValue(Any::class.java) }
            override fun onCancelled(e: DatabaseError) {}
        })
        TestSupport.waitFor { node != "unread" }
        assertNull(node)
        // Paying closes the dialog and clears the cached current delivery.
        view.findViewById<View>(R.id.btnPayMeya).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(costDialog(main))
        assertNull(cache.currentDelivery)
    }

    /** Delivered while the search screen is stopped: its receiver adds the trip-cost dialog allowing state loss. */
    @Test
    fun deliveredOnTheSearchScreenShowsTheTripCost() {
        val search = search("Car")
        deliveredWhileStoppedShowsTheCostOnReturn(searchScreen)
        // The search screen also drops its delivery once the trip is delivered.
        assertNull(search.delivery)
    }
}
