/*
 * Exercises the driver side of a trip under Robolectric against the test backend and Firebase. It
 * covers answering a delivery request on the main map screen or on the alert screen, the pick-up
 * and end-of-trip menu actions, location uploads, and how error replies and connection failures
 * are handled. driverMain signs the driver in, registers a directly created BackgroundService as
 * the binder MainActivity receives when it binds, and waits for the route layer. tripUnderWay
 * first stores an accepted delivery on the backend and in the cache, so the screen restores that
 * delivery at startup. Assertions read the backend through api and status, Firebase through
 * firebase, and the pushes to the customer's tag through pushes.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.Manifest
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.Button
import alverel.agyei.liz.meyadeliveryapp.Fragments.FullScreenTripCostDialogFragment
import alverel.agyei.liz.meyadeliveryapp.model.Delivery
import alverel.agyei.liz.meyadeliveryapp.model.Location
import alverel.agyei.liz.meyadeliveryapp.services.BackgroundService
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import alverel.agyei.liz.meyadeliveryapp.utils.Config
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.HttpService
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import io.github.yavski.fabspeeddial.FabSpeedDial
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DriverTripTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val cache get() = Cache.getInstance(app)
    /**
     * Set by driverMain; locationFixIsUploaded uses it to reach the LocationManager the service
     * listens to.
     */
    private lateinit var service: BackgroundService

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun requestAcceptedFromTheMainScreen() {
        val a = driverMain()
        // The request broadcast must show the request dialog before it can be answered.
        request(a)
        click(a.dialog!!, "ACCEPT")
        // fabUser appears only once the accept has been answered by the backend.
        TestSupport.waitFor { a.fabUser!!.visibility == View.VISIBLE }
        val id = a.delivery!!.id!!
        // Accepting writes the delivery id under the customer's node c1.
        TestSupport.waitFor { firebase("c1") == id }
        assertTrue(pushes().any { it.optBoolean("forUser") })
        // The backend lookup by customer returns the saved delivery with the same id, assigned to
        // driver d1.
        val saved = api("/v1/deliveries/delivery-by-customer", """{"customerId":"c1"}""").getJSONArray("data").getJSONObject(0)
        assertEquals(id, saved.getString("id"))
        assertEquals("d1", saved.getString("driverId"))
    }

    @Test
    fun requestDeclinedFromTheMainScreen() {
        val a = driverMain()
        request(a)
        click(a.dialog!!, "DECLINE")
        // Declining sets the driver's tripstatus back to free. The dialog closes, no delivery is
        // held, and the current user that request stored is cleared.
        TestSupport.waitFor { api("/v1/drivers/d1").optString("tripstatus") == "free" }
        assertFalse(a.dialog!!.isShowing)
        assertNull(a.delivery)
        assertNull(cache.currentUser)
    }

    @Test
    fun requestAcceptedInTheAlertScreen() {
        // From the alert screen, accept continues to MainActivity with no "action" extra. It
        // caches the accepted status and the customer, and the backend status becomes accepted.
        val next = alert("ACCEPT")
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertNull(next.getStringExtra("action"))
        assertEquals(Config.PACKAGE_DELIVERY_ACCEPTED, cache.deliveryStatus)
        assertEquals("c1", cache.deliveryCustomer)
        assertEquals("accepted", status(cache.currentDelivery.id))
        assertTrue(pushes().any { it.optBoolean("forUser") })
    }

    @Test
    fun requestDeclinedInTheAlertScreen() {
        // Decline continues with action "close", frees the driver on the backend and leaves no
        // cached delivery.
        val next = alert("DECLINE")
        assertEquals("close", next.getStringExtra("action"))
        assertEquals("free", api("/v1/drivers/d1").optString("tripstatus"))
        assertNull(cache.currentDelivery)
    }

    @Test
    fun pickUp() {
        val a = tripUnderWay()
        // Pick-up goes through the menu and its CONFIRM dialog. The first push to c1 carries
        // del_status "pick_up", the cached status becomes picked up, and the backend status
        // becomes started.
        menu(a, R.id.action_pickup)
        TestSupport.waitFor { pushes().isNotEmpty() }
        assertEquals("pick_up", pushes()[0].getString("del_status"))
        assertEquals(Config.PACKAGE_PICKED_UP, cache.deliveryStatus)
        assertEquals("started", status(a.delivery!!.id))
    }

    // A driver has no cached customer: the trip-cost dialog removes the node of the delivery's customerId.
    @Test
    fun endOfTrip() {
        val a = tripUnderWay()
        // The node is given the delivery id so that its removal can be observed.
        FirebaseDatabase.getInstance().reference.child("c1").setValue(a.delivery!!.id)
        menu(a, R.id.action_endtrip)
        val cost = a.supportFragmentManager.findFragmentByTag(FullScreenTripCostDialogFragment.TAG) as DialogFragment
        // The node is already gone when the dialog shows, before any payment.
        assertNull(firebase("c1"))
        // Paying ends the trip. fabUser hides, the backend and the first push both say delivered,
        // the route is cleared and navigation is hidden.
        cost.view!!.findViewById<Button>(R.id.btnPayMeya).performClick()
        TestSupport.waitFor { a.fabUser!!.visibility == View.GONE && pushes().isNotEmpty() }
        assertEquals("delivered", status(a.delivery!!.id))
        assertEquals("delivered", pushes()[0].getString("del_status"))
        assertNull(a.mapRoute!!.route)
        assertEquals(View.GONE, a.startNavigationBtn!!.visibility)
        // Advancing the clock ten seconds must lead to a second push to the customer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        TestSupport.waitFor { pushes().size == 2 }
    }

    @Test
    fun tripUnderWayIsRestored() {
        val a = tripUnderWay()
        assertEquals(View.VISIBLE, a.fabUser!!.visibility)
        // Before pick-up, navigation targets the customer location 5.61, -0.18 that order sets.
        a.startNavigationBtn!!.performClick()
        assertEquals("google.navigation:q=5.61,-0.18", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun locationFixIsUploaded() {
        // The delivery customer is saved before the service and screen start, so a fix is uploaded
        // for c1.
        driverMain { cache.saveDeliveryCustomer("c1") }
        val fix = android.location.Location(LocationManager.GPS_PROVIDER)
        fix.latitude = 5.62
        fix.longitude = -0.19
        fix.time = System.currentTimeMillis()
        // The fix is fed to the LocationManager of the service created in driverMain; the
        // backend's copy of the driver's location must then show latitude 5.62.
        shadowOf(service.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        TestSupport.waitFor { api("/v1/drivers/d1").getJSONObject("currentLocation").getDouble("lat") == 5.62 }
        TestSupport.waitFor { (firebase("c1") as? Location)?.lng == -0.19 }
    }

    @Test
    fun errorRepliesLogTheDriverOut() {
        val a = tripUnderWay()
        TestSupport.server.reset() // every token is forgotten: each reply is an "error"
        menu(a, R.id.action_pickup)
        // An error reply to pick-up sends the driver to LoginActivity and clears the sign-in.
        loggedOut(a)
        // Dismissing the dialog makes a request too, and its error reply also logs out.
        a.onDismiss(null)
        loggedOut(a)
        assertNotNull(cache.currentDelivery) // kept for the end of trip once signed in again
        // A listener whose callbacks do nothing, wrapped in MenuItemResponseListener. Logout still
        // follows, so the wrapper itself handles the error reply.
        val item = object : MenuItemSelectedListener(a) {
            override fun onBefore() {}
            override fun onResponse(response: MResponse?) {}
            override fun onError(e: Exception?) {}
        }
        App.request.sendStartTrip("x", MenuItemResponseListener(item))
        loggedOut(a)
    }

    @Test
    fun ioErrorsShowTheRetryMessage() {
        val a = tripUnderWay()
        // Without a connection, both the dismiss request and pick-up show the retry message
        // instead of logging out.
        offline {
            a.onDismiss(null)
            retryShown()
            menu(a, R.id.action_pickup)
            retryShown()
        }
    }

    @Test
    fun failedAnswersShowTheRequestAgain() {
        val a = driverMain()
        request(a)
        // The alert screen is built while the main screen's request dialog is still open, so both
        // are answered under the same failure.
        val alert = alertScreen()
        offline {
            click(a.dialog!!, "ACCEPT")
            TestSupport.waitFor { a.dialog!!.isShowing }
            // For each answer, the alert dialog shows again and no progress dialog is left open.
            for (button in listOf("ACCEPT", "DECLINE")) {
                click(alert.dialog, button)
                TestSupport.waitFor { alert.dialog.isShowing }
                assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().none { it.isShowing })
            }
        }
        // The alert screen stays open after failed answers, so the request can be answered again.
        assertFalse(alert.isFinishing)
    }

    @Test
    fun cancelOnThePriceOnlyAlertScreenIsIgnored() {
        // Built with no extras; a "cancel" status on the driver broadcast action must not close
        // it.
        val a = Robolectric.buildActivity(AlertDialogActivity::class.java).setup().get()
        app.sendBroadcast(Intent("notification_broadcast_driver_intentR").setPackage(app.packageName).putExtra("status", "cancel"))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(a.isFinishing)
    }

    /** Runs [block] with every request failing to connect. */
    private fun offline(block: () -> Unit) {
        // Keeps the current HTTPS proxy port, then points it at a port taken from a ServerSocket
        // that `use` closes at once, so connections fail. Evicting the pool stops reused
        // connections from getting through. The finally block restores the port even when block
        // throws.
        val port = System.getProperty("https.proxyPort")
        System.setProperty("https.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        HttpService.getInstance().client.connectionPool().evictAll()
        try {
            block()
        } finally {
            System.setProperty("https.proxyPort", port)
        }
    }

    private fun loggedOut(a: MainActivity) {
        // Waits until some activity has been started, then requires it to be LoginActivity with
        // the user signed out and no user id.
        var next: Intent? = null
        TestSupport.waitFor {
            next = shadowOf(a).nextStartedActivity
            next != null
        }
        assertEquals(LoginActivity::class.java.name, next!!.component?.className)
        assertFalse(cache.userSignedIn)
        assertNull(cache.user.id)
    }

    private fun retryShown() {
        // Waits for the latest dialog to be a showing MaterialDialog. Dismissing it afterwards
        // means the next retryShown call waits for a new one.
        TestSupport.waitFor { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("There was an error updating trip status. Please try again", dialog.contentView!!.text.toString())
        dialog.dismiss()
    }

    private fun driverMain(before: () -> Unit = {}): MainActivity {
        // Signs in first, so before runs with the driver's session but before the service and
        // screen exist; anything it caches is there at startup.
        val intent = TestSupport.signIn("kofi.driver@meyadelivery.example", "driver123")
        before()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The service is created by Robolectric and registered as the binder handed back for any
        // bindService call with a BackgroundService intent.
        service = Robolectric.buildService(BackgroundService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, BackgroundService::class.java),
                ComponentName(app, BackgroundService::class.java), service.onBind(null))
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // A non-null mapRoute marks the map as ready.
        TestSupport.waitFor { a.mapRoute != null }
        return a
    }

    /** A delivery accepted before the screen was (re)built: on the backend and cached, as the accept leaves it. */
    private fun tripUnderWay(): MainActivity {
        // The order gets driver d1 and vehicle v1 and is posted to deliveries/add. The delivery in
        // the reply is cached as current, with status accepted.
        val a = driverMain {
            val d = order()
            d.driverId = "d1"
            d.vehicleId = "v1"
            cache.storeCurrentDelivery(Delivery.fromJSON(api("/v1/deliveries/add", d.toJSON()).getString("data")))
            cache.saveDeliveryStatus(Config.PACKAGE_DELIVERY_ACCEPTED)
        }
        // The navigation button appears once the restored trip is loaded.
        TestSupport.waitFor { a.startNavigationBtn!!.visibility == View.VISIBLE }
        return a
    }

    private fun order(): Delivery {
        // A 25.0 car delivery for c1, picked up at 5.61, -0.18 and delivered to 5.56, -0.2. Each
        // call returns a new object.
        val d = Delivery()
        d.packageName = "Parcel"
        d.customerId = "c1"
        d.courierType = "Car"
        d.deliveryCost = 25.0
        d.customerLocation = at(5.61, -0.18)
        d.recipientLocation = at(5.56, -0.2)
        return d
    }

    private fun at(lat: Double, lng: Double): Location {
        val l = Location()
        l.lat = lat
        l.lng = lng
        return l
    }

    /** The request broadcast as MyNotificationExtenderService.GenerateMarkerTask sends it. */
    private fun request(a: MainActivity) {
        // The user is stored as current user so that clearing it after a decline can be checked.
        val user = cache.user
        cache.storeCurrentUser(user)
        // Uses an empty status and the extras the request dialog reads; setPackage limits the
        // broadcast to this app.
        app.sendBroadcast(Intent(Config.KEY_NOTIFICATION_BROADCAST_DRIVER_INTENT).setPackage(app.packageName)
                .putExtra("del_data", order()).putExtra("user", user).putExtra("driver", cache.driver)
                .putExtra("status", "").putExtra("customerLocation", "Osu").putExtra("recipientLocation", "Labone"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.dialog!!.isShowing)
    }

    /** AlertDialogActivity started as GenerateMarkerAlertTask starts it, for the signed-in driver. */
    private fun alertScreen(): AlertDialogActivity {
        // The returned intent is not used; only the sign-in is needed, and the screen gets its own
        // intent with the order.
        TestSupport.signIn("kofi.driver@meyadelivery.example", "driver123")
        val intent = Intent(app, AlertDialogActivity::class.java).putExtra("delivery", order())
                .putExtra("customerLocation", "Osu").putExtra("recipientLocation", "Labone")
        return Robolectric.buildActivity(AlertDialogActivity::class.java, intent).setup().get()
    }

    /** The alert screen answered with the button; returns what it starts. */
    private fun alert(button: String): Intent {
        // Clicks the button, waits for the next started activity, and requires the alert screen to
        // be finishing.
        val a = alertScreen()
        click(a.dialog, button)
        var next: Intent? = null
        TestSupport.waitFor {
            next = shadowOf(a).nextStartedActivity
            next != null
        }
        assertTrue(a.isFinishing)
        return next!!
    }

    private fun menu(a: MainActivity, item: Int) {
        // The first child of the speed dial opens the popup menu. The item is delivered through
        // the listener the shadow holds, then the confirm dialog is accepted and the looper idled.
        a.findViewById<FabSpeedDial>(R.id.fabSpeedDial).getChildAt(0).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        click(ShadowDialog.getLatestDialog(), "CONFIRM")
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(dialog: Dialog, text: String) {
        val found = ArrayList<View>()
        // Collects views matching the text and clicks the first Button among them; first throws
        // NoSuchElementException if none matches.
        dialog.window!!.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.first { it is Button }.performClick()
    }

    /** The pushes sent to the customer c1's tag: their data. */
    private fun pushes() = TestSupport.server.notifications().map { JSONObject(it) }
            .filter { it.getJSONArray("filters").getJSONObject(0).getString("value") == "user_c1" }
            .map { it.getJSONObject("data") }

    /**
     * Reads a delivery's status through the is-delivered endpoint, for example "accepted",
     * "started" or "delivered".
     */
    private fun status(id: String) = api("/v1/deliveries/is-delivered", """{"deliveryId":"$id"}""").getJSONObject("data").getString("status")

    /** A backend call with the signed-in driver's token (GET without a body). */
    private fun api(path: String, json: String? = null): JSONObject {
        // The cached user id goes in as access_token. A body makes it a JSON POST; without one it
        // is a GET. The call runs synchronously on the app's shared client, and the reply body is
        // parsed as a JSON object.
        val request = Request.Builder().url("https://api.meyadelivery.example$path?access_token=${cache.user.id}")
        if (json != null) request.post(RequestBody.create(MediaType.parse("application/json"), json))
        return JSONObject(HttpService.getInstance().client.newCall(request.build()).execute().body()!!.string())
    }

    private fun firebase(key: String): Any? {
        var value: Any? = null
        // read is separate from value so that a node holding null still ends the wait.
        var read = false
        FirebaseDatabase.getInstance().reference.child(key).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                value = snapshot.getValue(Any::class.java)
                read = true
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        TestSupport.waitFor { read }
        return value
    }
}
