/*
 * Opens the app's other screens under Robolectric and checks what they show against the
 * replacement backend: the ride history list and its details screen, the report form, the FAQ text
 * and the card payment screen. addDeliveries() stores deliveries through App.request.makeDelivery
 * and waits for every reply. history() builds a fresh RideHistoryActivity each time, and since the
 * screens load their data asynchronously, the checks wait with TestSupport.waitFor first.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener
import com.braintreepayments.cardform.view.CardForm
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before
    fun setUp() = TestSupport.reset()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun signIn() = TestSupport.signIn("esi.customer@meyadelivery.example", "customer123")

    /** Has the backend store n deliveries of the signed-in customer c1 with driver d1. */
    private fun addDeliveries(n: Int) {
        // There is one count per request, and onResponse counts it down; waitFor runs the main
        // looper until all n replies are in. onError never counts down, so a failing request ends
        // in waitFor's timeout.
        val left = CountDownLatch(n)
        repeat(n) {
            App.request.makeDelivery("{\"packageName\":\"Shoes\",\"customerId\":\"c1\",\"driverId\":\"d1\",\"vehicleId\":\"v1\"," +
                    "\"deliveryCost\":12.5,\"customerLocationName\":\"Osu\",\"recipientLocationName\":\"Legon\"}", object : RequestListener {
                override fun onBefore() {}
                override fun onResponse(response: MResponse?) = left.countDown()
                override fun onError(e: Exception?) {}
            })
        }
        TestSupport.waitFor { left.count == 0L }
    }

    private fun history(): RideHistoryActivity = Robolectric.buildActivity(RideHistoryActivity::class.java).setup().get()

    @Test
    fun rideHistoryListsTheCustomersDeliveryAndItsDetailsShowDriverAndVehicle() {
        signIn()
        addDeliveries(1)
        val a = history()
        val list = a.findViewById<RecyclerView>(R.id.rv_ride_history)
        TestSupport.waitFor { list.adapter != null }
        // The adapter is set when the reply arrives. The further 100 ms of looper time lets the
        // list lay out, so that row 0 exists before it is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
        val row = list.getChildAt(0)
        // The deliveryCost of 12.5 shows as GHS12.50 on the row and as 12.50GHS on the details
        // screen. The only delivery stored since reset appears as MD00001.
        assertEquals("GHS12.50", text(row, R.id.priceTextView))
        assertEquals("Delivery ID#: MD00001", text(row, R.id.dateTimeTextView))
        assertEquals("Osu to Legon", text(row, R.id.dropOffLocationTextView))
        row.performClick()
        // The intent the row click started is used to build the details screen, so that screen
        // gets whatever extras the row put in it.
        val details = Robolectric.buildActivity(RideHistoryDetailsActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        TestSupport.waitFor { details.findViewById<View>(R.id.container).visibility == View.VISIBLE }
        val root = details.window.decorView
        assertEquals("Kofi Mensah", text(root, R.id.riderNameTextView))
        assertEquals("accepted", text(root, R.id.rideStatusTextView))
        assertEquals("12.50GHS", text(root, R.id.costTextView))
        val icon = details.findViewById<ImageView>(R.id.leftImageView).drawable
        // createdFromResId tells which drawable resource built the icon; the car icon is expected
        // for vehicle v1.
        assertEquals(R.drawable.ic_car_delivery_col, shadowOf(icon).createdFromResId)
    }

    @Test
    fun rideHistoryShowsTheEmptyPanelOrAtMostTwentyRides() {
        signIn()
        val empty = history().findViewById<View>(R.id.visibilityLin)
        TestSupport.waitFor { empty.visibility == View.VISIBLE }
        // The customer starts with no deliveries here, so the empty panel shows first. After 21
        // are stored, a fresh screen must list only 20 of them.
        addDeliveries(21)
        val list = history().findViewById<RecyclerView>(R.id.rv_ride_history)
        TestSupport.waitFor { list.adapter != null }
        assertEquals(20, list.adapter!!.itemCount)
    }

    @Test
    fun reportFormAsksForEachFieldThenSendsTheEmail() {
        val start = Intent(RuntimeEnvironment.getApplication(), ReportDriverActivity::class.java).putExtra("id", "d1")
        val a = Robolectric.buildActivity(ReportDriverActivity::class.java, start).setup().get()
        val issue = a.findViewById<TextInputLayout>(R.id.til_issue)
        val description = a.findViewById<TextInputLayout>(R.id.til_description)
        val send = a.findViewById<View>(R.id.reportButton)
        // Each click reports one missing field: first on the description field, then, once that
        // field holds text, its error is cleared and the issue field gets one.
        send.performClick()
        assertEquals("Enter Issue", description.error?.toString())
        a.findViewById<EditText>(R.id.ed_description).setText("Late")
        send.performClick()
        assertNull(description.error)
        assertEquals("Enter Description", issue.error?.toString())
        a.findViewById<EditText>(R.id.ed_issue).setText("Rude rider")
        send.performClick()
        // The mail goes through a chooser started for a result; the ACTION_SEND intent itself sits
        // in the chooser's EXTRA_INTENT.
        val chooser = shadowOf(a).nextStartedActivityForResult
        val mail = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("Report Driver #d1", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Rude rider\n\nLate", mail.getStringExtra(Intent.EXTRA_TEXT))
        // Even a cancelled result from the chooser must finish the report screen.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        assertTrue(a.isFinishing)
    }

    @Test
    fun faqShowsItsAnswers() {
        val a = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
        val faq = text(a.window.decorView, R.id.faqtxt)
        assertTrue(faq.contains("How do I pay:"))
        assertTrue(faq.contains("Can I request a particular rider?"))
    }

    @Test
    fun cardPaymentOpensFromTheMenuShowsEveryCardFieldAndPayCloses() {
        val main = Robolectric.buildActivity(MainActivity::class.java, signIn()).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_payment)
        // The intent the menu item started is reused to build SmartCardPayment, so that screen
        // gets the extras the menu put in it.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(SmartCardPayment::class.java.name, opened.component?.className)
        val a = Robolectric.buildActivity(SmartCardPayment::class.java, opened).setup().get()
        val form = a.findViewById<CardForm>(R.id.card_form)
        listOf(form.cardEditText, form.expirationDateEditText, form.cvvEditText, form.cardholderNameEditText,
                form.postalCodeEditText, form.mobileNumberEditText).forEach { assertTrue(it.isShown) }
        a.findViewById<View>(R.id.payBtn).performClick()
        assertTrue(a.isFinishing)
    }
}
