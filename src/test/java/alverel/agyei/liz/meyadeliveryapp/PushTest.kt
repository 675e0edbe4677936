/*
 * Feeds push payloads into MyNotificationExtenderService and checks what follows: the broadcasts
 * the app sends, what it writes to Cache, the notices it asks the backend to push and the screen
 * it opens. push() wraps the JSON in a OneSignal received result and calls the service's
 * onNotificationProcessing by reflection. sent() reads, then clears, the broadcasts Robolectric
 * recorded on the application. Most tests go through visibleThenNot(), so each check runs once
 * with a signed-in MainActivity resumed and once after it is paused.
 */
package alverel.agyei.liz.meyadeliveryapp

import alverel.agyei.liz.meyadeliveryapp.model.Delivery
import alverel.agyei.liz.meyadeliveryapp.model.Driver
import alverel.agyei.liz.meyadeliveryapp.model.User
import alverel.agyei.liz.meyadeliveryapp.services.MyNotificationExtenderService
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import alverel.agyei.liz.meyadeliveryapp.utils.UIUpdater
import android.content.Intent
import android.os.Looper.getMainLooper
import com.onesignal.OSNotificationPayload
import com.onesignal.OSNotificationReceivedResult
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val cache get() = Cache.getInstance(app)
    private val pushes get() = TestSupport.server.notifications()

    @Before
    fun setUp() = TestSupport.reset()

    private fun push(json: String) {
        val service = Robolectric.buildService(MyNotificationExtenderService::class.java).create().get()
        val result = OSNotificationReceivedResult()
        result.payload = OSNotificationPayload()
        result.payload.additionalData = JSONObject(json)
        // The method is reached by reflection because it is not public, so anything it throws
        // arrives wrapped in an InvocationTargetException.
        MyNotificationExtenderService::class.java.getDeclaredMethod("onNotificationProcessing", OSNotificationReceivedResult::class.java)
                .apply { isAccessible = true }.invoke(service, result)
    }

    /** Broadcasts on [action] since the last call. */
    private fun sent(action: String = "notification_broadcast_user_intent"): List<Intent> {
        val shadow = shadowOf(app)
        // Clearing after each read means visibleThenNot's second pass sees only its own push's
        // broadcast, which the callers' single() relies on.
        return shadow.broadcastIntents.filter { it.action == action }.also { shadow.clearBroadcastIntents() }
    }

    /** Runs [check] with a signed-in customer's MainActivity resumed, then paused. */
    private fun visibleThenNot(check: (Boolean) -> Unit) {
        // setup() takes the activity through create, start and resume on the sign-in intent, so
        // the first check runs with it in front. The pause() that follows leaves it paused but not
        // destroyed.
        val main = Robolectric.buildActivity(MainActivity::class.java,
                TestSupport.signIn("esi.customer@meyadelivery.example", "customer123")).setup()
        check(true)
        main.pause()
        check(false)
    }

    /**
     * Delivers the request push the backend sends on a customer's search to the signed-in car driver, with or without
     * MainActivity; its driver value carries backslash escapes before the quotes.
     */
    private fun request(visible: Boolean): MainActivity? {
        // The search is made while the customer is signed in. The driver signs in afterwards on
        // the same application, so the replayed push is handled as the driver.
        TestSupport.signIn("esi.customer@meyadelivery.example", "customer123")
        App.request.getNearByDrivers("""{"packageName":"Shoes","courierType":"Car","customerId":"c1",
            "customerLocation":{"lat":5.61,"lng":-0.18},"recipientLocation":{"lat":5.65,"lng":-0.2}}""", ToggleRequestListener())
        TestSupport.waitFor { pushes.isNotEmpty() }
        val toMain = TestSupport.signIn("kofi.driver@meyadelivery.example", "driver123")
        val main = if (visible) Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get() else null
        val data = JSONObject(pushes[0]).getJSONObject("data")
        // The driver value is JSON text inside the payload, and every quote in it gets a
        // backslash, so {"id":"d1"} is replayed as {\"id\":\"d1\"}.
        push(data.put("driver", data.getString("driver").replace("\"", "\\\"")).toString())
        return main
    }

    @Test
    fun forUserStoresTheDriverAndBroadcastsIt() = visibleThenNot { visible ->
        push(Delivery().toJSON(Driver.fromJSON("""{"id":"d9","fullName":"Kofi Mensah"}""")))
        val sent = sent().single()
        assertEquals(if (visible) "" else "request", sent.getStringExtra("status"))
        assertEquals("Kofi Mensah", (sent.getSerializableExtra("driver") as Driver).fullName)
        assertEquals("Kofi Mensah", cache.driver.fullName)
    }

    @Test
    fun pickUpSavesTheStatusAndBroadcastsIt() = visibleThenNot {
        // Cleared in each pass, so the paused pass must write package_picked_up again instead of
        // finding the first pass's value.
        cache.saveDeliveryStatus("")
        push("""{"del_status":"pick_up"}""")
        assertEquals("package_picked_up", sent().single().getStringExtra("status"))
        assertEquals("package_picked_up", cache.deliveryStatus)
    }

    @Test
    fun deliveredClearsTheTripAndTellsTheDriverOnce() = visibleThenNot { visible ->
        cache.storeCurrentDelivery(Delivery())
        cache.storeCurrentDriver(Driver())
        cache.storeCurrentUser(User())
        cache.saveDeliveryStatus("package_picked_up")
        // The trip records and the picked-up status are written in every pass because the first
        // pass's delivered push clears them.
        push("""{"del_status":"delivered","driverId":"d1"}""")
        assertEquals("package_delivered", sent().single().getStringExtra("status"))
        assertNull(cache.currentDelivery)
        assertNull(cache.currentDriver)
        assertNull(cache.currentUser)
        assertEquals("", cache.deliveryStatus)
        // The list keeps the first pass's notice, so it holds 1 entry after the visible pass and 2
        // after the paused one; the last entry is the current pass's.
        TestSupport.waitFor { pushes.size == if (visible) 1 else 2 }
        val notice = JSONObject(pushes.last())
        assertTrue(notice.getJSONObject("data").getBoolean("userStatus"))
        // The notice reaches the driver through a filter whose value is driver_ followed by the
        // push's driverId, here d1.
        assertEquals("driver_d1", notice.getJSONArray("filters").getJSONObject(0).getString("value"))
    }

    @Test
    fun trackingBroadcastsThePositionOnlyDuringADelivery() = visibleThenNot {
        val tracking = """{"del_status":"tracking","deliveryId":"del9","lat":"5.61","lng":"-0.19"}"""
        // With no current delivery, the tracking push must broadcast nothing. Once a delivery is
        // stored, the same push must broadcast the position and write deliveryId into that
        // delivery.
        cache.storeCurrentDelivery(null)
        push(tracking)
        assertTrue(sent().isEmpty())
        cache.storeCurrentDelivery(Delivery())
        push(tracking)
        val sent = sent().single()
        assertEquals(listOf("package_tracking", "5.61", "-0.19"), listOf("status", "lat", "lng").map { sent.getStringExtra(it) })
        assertEquals("del9", cache.currentDelivery.id)
    }

    @Test
    fun requestWhileVisibleShowsTheDialogThenCancels() {
        val main = request(true)!!
        TestSupport.waitFor { main.dialog?.isShowing == true }
        assertEquals("Shoes", main.delivery?.packageName)
        // Reading the driver broadcasts clears every recorded broadcast, so the last() below sees
        // only those sent after this point.
        assertEquals("d1", (sent("notification_broadcast_driver_intent").single().getSerializableExtra("driver") as Driver).id)
        // Ten seconds of main-looper time pass at once. Within them the dialog must close by
        // itself and a cancel broadcast must follow.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(main.dialog!!.isShowing)
        assertEquals("cancel", sent("notification_broadcast_driver_intent").last().getStringExtra("status"))
    }

    @Test
    fun requestWhileHiddenStartsTheAlertActivity() {
        request(false)
        var started: Intent? = null
        TestSupport.waitFor {
            // nextStartedActivity hands out each started intent only once, so a found intent is
            // kept; later polls that return null leave it in place.
            shadowOf(app).nextStartedActivity?.let { started = it }
            started?.component?.className == AlertDialogActivity::class.java.name
        }
        assertEquals("Shoes", (started!!.getSerializableExtra("del_data") as Delivery).packageName)
        assertEquals("d1", (started!!.getSerializableExtra("driver") as Driver).id)
        assertEquals("Esi", cache.currentUser.firstName)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10))
        // While MainActivity is hidden, the cancel goes out on a different action: the driver
        // action with a trailing R.
        assertEquals("cancel", sent("notification_broadcast_driver_intentR").single().getStringExtra("status"))
    }

    @Test
    fun userStatusStopsTheEndTripRepeats() {
        var runs = 0
        // Each run of the installed updater adds one. The expected 1 is the run made before the
        // push, so the thirty idle seconds after the userStatus push must bring no more runs.
        MainActivity.mUIUpdater = UIUpdater(Runnable { runs++ }).apply { startUpdates() }
        shadowOf(getMainLooper()).idle()
        push("""{"userStatus":true}""")
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(1, runs)
    }

    @Test
    fun completedIdsKeepTheTwoNewestWithoutDuplicates() {
        // Trace: a gives [a]; a again stays [a]; b gives [a, b]; c drops the oldest for [b, c]; b
        // is already held, so [b, c] stays; d gives [c, d].
        val seen = listOf("a", "a", "b", "c", "b", "d").map { cache.storeCompletedDeliveryIds(it); cache.completedDeliveryIds.toList() }
        assertEquals(listOf(listOf("a"), listOf("a"), listOf("a", "b"), listOf("b", "c"), listOf("b", "c"), listOf("c", "d")), seen)
    }

    @Test
    fun userStatusSavedFromABroadcastComesBack() {
        cache.saveUserStatus(Intent("notification_broadcast_user_intent").putExtra("status", "package_picked_up").putExtra("driver", Driver()))
        assertEquals("package_picked_up", cache.userStatus.getStringExtra("status"))
    }
}
