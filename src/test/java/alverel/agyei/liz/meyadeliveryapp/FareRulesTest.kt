/*
 * Checks the delivery form's validation and fare rules under Robolectric, with
 * ShadowPlacesGeocoder answering the form's place searches. The form test fills DeliveryActivity
 * field by field, prices the route, and follows the bottom sheet on to the driver search.
 * fareRules gives GetDistanceAndDuration direction URLs whose destination latitude produces a
 * chosen route length, then reads the fare written into a fresh Delivery. views flattens a view
 * tree, so inputs and dialog texts can be found without ids.
 */
package alverel.agyei.liz.meyadeliveryapp

import alverel.agyei.liz.meyadeliveryapp.model.Delivery
import android.content.Intent
import android.os.AsyncTask
import android.location.Address
import android.location.Geocoder
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.mapbox.geojson.Point
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** The places the form's Places fields find: 0.05° of latitude apart, a 5.6 km route. */
@Implements(Geocoder::class)
class ShadowPlacesGeocoder {
    /**
     * "Osu" resolves to latitude 5.55 and every other name to 5.6, both at longitude -0.18; max is
     * ignored and one address is always returned.
     */
    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> =
            listOf(Address(Locale.ROOT).apply { latitude = if (name == "Osu") 5.55 else 5.6; longitude = -0.18 })

    /**
     * Reverse lookups find nothing.
     */
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> = emptyList()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlacesGeocoder::class])
class FareRulesTest {
    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Builds DeliveryActivity with the given intent, empty by default, and runs it up to resumed.
     */
    private fun form(intent: Intent = Intent()) = Robolectric.buildActivity(DeliveryActivity::class.java, intent).setup().get()

    /**
     * Lists a view and all its descendants depth-first, each parent before its children.
     */
    private fun views(v: View): List<View> =
            listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun place(form: DeliveryActivity, fragment: Int, name: String) {
        // Types into the first EditText inside the autocomplete fragment; the search action makes
        // the form look the name up through the geocoder.
        val input = views(form.supportFragmentManager.findFragmentById(fragment)!!.view!!).filterIsInstance<EditText>()[0]
        input.setText(name)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun firstEmptyFieldIsMarkedThenFullFormIsPricedFromTheRouteAndProceedsToTheSearch() {
        TestSupport.signIn("esi.customer@meyadelivery.example", "customer123")
        val form = form(Intent().putExtra("currentLoc", Point.fromLngLat(-0.19, 5.6)))
        form.edPackageDescription!!.setText("Shoes")
        // With only a description entered, the description has no error and the recipient name,
        // the first empty field, gets its error.
        form.btnDeliver!!.performClick()
        assertNull(form.tilPackageDescription!!.error)
        assertEquals("Enter Recipient Name", form.tilRecipientName!!.error)
        form.edRecipientName!!.setText("Yaw Asante")
        form.edPhone!!.setText("0240000009")
        place(form, R.id.from_place_autocomplete_fragment, "Osu")
        place(form, R.id.to_place_autocomplete_fragment, "Legon")
        // Checking the car box makes the courier type "Car", the mode the search later receives.
        form.findViewById<View>(R.id.carCheckbox).performClick()
        form.btnDeliver!!.performClick()
        // Pricing finishes off the main thread; a non-zero cost means the route was measured.
        TestSupport.waitFor { form.delivery!!.deliveryCost != 0.0 }
        val dialog = views(ShadowDialog.getLatestDialog().window!!.decorView)
        val text = dialog.filterIsInstance<TextView>().joinToString(" ") { it.text }
        // 5.6 km by car: 5.6 × 1.2 + 6 = 12.72, rounded up.
        assertTrue(text, text.contains("5.6 km") && text.contains("GHS13.00"))
        // PROCEED starts the search with mode, cost and delivery, then closes the form.
        dialog.filterIsInstance<Button>().first { it.text == "PROCEED" }.performClick()
        val next = shadowOf(form).nextStartedActivity
        assertEquals(SearchDriverActivity::class.java.name, next.component?.className)
        assertEquals("Car", next.getStringExtra("mode"))
        assertEquals(13.0, next.getDoubleExtra("cost", 0.0), 0.0)
        val delivery = next.getSerializableExtra("delivery") as Delivery
        assertEquals("c1", delivery.customerId)
        // Pick-up is the "Osu" place at 5.55 and the recipient the "Legon" place at 5.6.
        assertEquals(5.55, delivery.customerLocation.lat, 0.0)
        assertEquals(5.6, delivery.recipientLocation.lat, 0.0)
        assertTrue(form.isFinishing)
    }

    private fun fare(form: DeliveryActivity, km: Double, type: String, cake: Boolean = false): Double {
        // A new delivery for each call, so the wait sees only this fare.
        val delivery = Delivery().apply { isCake = cake }
        // Along a meridian the replacement's route is 111.195 km a degree.
        val url = String.format(Locale.ROOT, "https://maps.googleapis.com/maps/api/directions/json?origin=0,0&destination=%.6f,0", km / 111.19492664)
        // The task gets the form, the delivery to price, two place labels and the courier type.
        DeliveryActivity.GetDistanceAndDuration(form, delivery, "A", "B", type).execute(url)
        TestSupport.waitFor { delivery.deliveryCost != 0.0 }
        return delivery.deliveryCost
    }

    @Test
    fun fareRules() {
        val form = form()
        assertEquals("bike: km + 3.20; an exact half is kept", 7.5, fare(form, 4.3, "Motor Bike"), 0.0)
        assertEquals("car: km × 1.2 + 6 = 16.80, up", 17.0, fare(form, 9.0, "Car"), 0.0)
        assertEquals("500 m; minimum 5.00, a whole amount stays", 5.0, fare(form, 0.5, "Motor Bike"), 0.0)
        assertEquals("cake: + 10 after the minimum and rounding", 15.0, fare(form, 0.5, "Motor Bike", true), 0.0)
        // Called directly with the deliver button as its view; the search receives 15.0, the cake
        // fare from the last call above.
        form.openBottomSheetDialog(form.btnDeliver!!)
        assertEquals("the last fare goes on to the search", 15.0, shadowOf(form).nextStartedActivity.getDoubleExtra("cost", 0.0), 0.0)
    }

    @Test
    fun noRouteLeavesTheDeliveryUnpriced() {
        val delivery = Delivery()
        // "nowhere" gives no route, so the wait is on the task finishing rather than on a cost
        // that never comes.
        val task = DeliveryActivity.GetDistanceAndDuration(form(), delivery, "A", "B", "Car")
        task.execute("https://maps.googleapis.com/maps/api/directions/json?origin=nowhere&destination=0,0")
        TestSupport.waitFor { task.status == AsyncTask.Status.FINISHED }
        assertEquals(0.0, delivery.deliveryCost, 0.0)
    }
}
