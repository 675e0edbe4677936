/*
 * Shows the details of one past delivery, which arrives in the launching intent under the
 * "delivery" extra. onCreate chains two requests: it fetches the driver by the delivery's
 * driverId, then uses the driver JSON's vehicleId to fetch the vehicle. Only when the vehicle
 * response arrives are the views filled and the container revealed. A failure in either request
 * hides the progress dialog and shows visibilityLin instead. Whether the application id contains
 * "driver" decides the report button's label and whose id the report screen receives.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import org.json.JSONObject
import alverel.agyei.liz.meyadeliveryapp.model.Delivery
import alverel.agyei.liz.meyadeliveryapp.model.Driver
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import alverel.agyei.liz.meyadeliveryapp.utils.CustomProgressDialog
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener
import alverel.agyei.liz.meyadeliveryapp.utils.RoundedImageView
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * The view fields stay null until onCreate binds them, which is why every later access goes
 * through ?. or a null check.
 */
class RideHistoryDetailsActivity : AppCompatActivity() {
    var riderTypeImageView: ImageView? = null
    var containerLin: LinearLayout? = null
    var fromTimeTextView: TextView? = null
    var toTimeTextView: TextView? = null
    var riderImageView: RoundedImageView? = null
    var riderNameTextView: TextView? = null
    var driverRating: RatingBar? = null
    var costTextView: TextView? = null
    var statusTextView: TextView? = null
    var fromTime2TextView: TextView? = null
    var visibilityLin: LinearLayout? = null
    var progress: CustomProgressDialog? = null
    var cache: Cache? = null
    var reportButton: Button? = null
    var startOrderButton: Button? = null
    var callReportButton: Button? = null

    /**
     * Set once in onCreate and read later by the vehicle callback and the report click listener,
     * so those read the same object the intent supplied.
     */
    var delivery: Delivery? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ride_history_details)

        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        cache = Cache.getInstance(this@RideHistoryDetailsActivity)
        delivery = intent.getSerializableExtra("delivery") as Delivery
        riderTypeImageView = findViewById(R.id.leftImageView) as ImageView
        containerLin = findViewById(R.id.container) as LinearLayout
        visibilityLin = findViewById(R.id.visibilityLin) as LinearLayout

        fromTimeTextView = findViewById(R.id.fromTimeTextView) as TextView
        toTimeTextView = findViewById(R.id.toTimeTextView) as TextView
        riderImageView = findViewById(R.id.riderImageView) as RoundedImageView

        riderNameTextView = findViewById(R.id.riderNameTextView) as TextView
        fromTime2TextView = findViewById(R.id.fromTime2TextView) as TextView
        driverRating = findViewById(R.id.driverRating) as RatingBar
        costTextView = findViewById(R.id.costTextView) as TextView
        reportButton = findViewById(R.id.reportButton) as Button
        callReportButton = findViewById(R.id.callReportButton) as Button
        statusTextView = findViewById(R.id.rideStatusTextView) as TextView
        startOrderButton = findViewById(R.id.startOrderButton) as Button
        // The same check is repeated in the report click listener, so the label and the id passed
        // on always agree.
        if (BuildConfig.APPLICATION_ID.contains("driver")) {
            reportButton?.setText("Report Customer")
        }
        progress = CustomProgressDialog(this@RideHistoryDetailsActivity)
        println(":::::::" + delivery)
        // The progress dialog is shown in each request's onBefore. The outer onResponse never
        // hides it; the inner request's onResponse or onError does, and the outer onError covers a
        // failed driver fetch.
        App.request.getDriver(delivery?.driverId, object : RequestListener {
            override fun onBefore() {
                progress?.show()
            }

            override fun onResponse(driverResponse: MResponse?) {
                try {


                    // The vehicleId read here is the only link between the two requests. If it is
                    // missing, getString throws before the vehicle request is made.
                    val obj = JSONObject(driverResponse?.body)
                    App.request.getVehicle(obj.getString("vehicleId"), object : RequestListener{
                        override fun onBefore() {
                            progress?.show()
                        }

                        override fun onResponse(response: MResponse?) {

                            // View updates are posted through runOnUiThread so they run on the
                            // main thread whichever thread delivers the callback. Hiding the
                            // progress dialog first means it closes even if parsing below throws.
                            runOnUiThread(Runnable {
                                progress?.hide()
                                try {
                                    val obj = JSONObject(response?.body)
                                    println(obj)
                                    // "Car" and "cargo" must match exactly, while the motor bike
                                    // case only needs to appear as a substring. Any other type
                                    // leaves the image from the layout unchanged.
                                    val type = obj.get("type") as String?
                                    if (type.equals("Car")) {
                                        riderTypeImageView?.setImageResource(R.drawable.ic_car_delivery_col)
                                    } else if (type.equals("cargo")) {
                                        riderTypeImageView?.setImageResource(R.drawable.ic_truck_col)
                                    } else if (type?.contains("Motor Bike")!!) {
                                        riderTypeImageView?.setImageResource(R.mipmap.ic_motorbike_col)
                                    }
                                    fromTimeTextView?.text = delivery?.deliveryStartTime
                                    fromTime2TextView?.text = delivery?.deliveryEndTime

                                    // Listeners are attached only after the vehicle loads, so the
                                    // buttons do nothing while the requests are pending or after a
                                    // failure.
                                    reportButton?.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            var intent: Intent = Intent()
                                            if(BuildConfig.APPLICATION_ID.contains("driver")){
                                                intent.putExtra("id", delivery?.customerId)

                                            }else{
                                                intent.putExtra("id", delivery?.driverId)
                                            }
                                            // ReportDriverActivity is used for both builds. Only
                                            // the "id" extra differs: the customer's id in the
                                            // driver build and the driver's id otherwise.
                                            intent.setClass(this@RideHistoryDetailsActivity, ReportDriverActivity::class.java)
                                            startActivity(intent)
                                        }

                                    })
                                    callReportButton?.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            startDialActivity("0200000000")
                                        }

                                    })
                                    // The driver comes from the outer driver response (driverResponse),
                                    // not the vehicle response that the inner obj holds.
                                    val driver = Driver.fromJSON(driverResponse?.body)
                                    if (riderImageView != null) {
                                        // driverPic is used as a format pattern, and the cached
                                        // user's id fills its placeholder to build the image
                                        // address.
                                        riderImageView!!.loadImage(String.format(driver?.driverPic!!, cache?.user?.id!!))
                                    }
                                    riderNameTextView?.text = driver?.fullName
                                    // Falls back to a rating of 2 when the driver or its rating is
                                    // null.
                                    driverRating?.rating = driver?.rating?.toFloat() ?: 2.toFloat()
                                    // For example, a deliveryCost of 12.5 formats to "12.50GHS".
                                    // indexOf("GHS") is 5, so characters 5 to 8 get the half-size
                                    // span, and the currency suffix appears smaller than the
                                    // amount.
                                    val costText = SpannableStringBuilder(String.format("%.2f", delivery?.deliveryCost) + "GHS")
                                    costText.setSpan(RelativeSizeSpan(0.5f), costText.indexOf("GHS"), (costText.indexOf("GHS") + 3), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    costTextView?.text = costText
                                    statusTextView?.text = delivery?.status
                                    // The container becomes visible only after every field above
                                    // is set. An exception earlier in this block leaves it hidden
                                    // and only prints the stack trace.
                                    containerLin?.visibility = View.VISIBLE
                                } catch (e: Exception) {

                                    e.printStackTrace()

                                }
                            })
                        }

                        // Same handling as the outer onError: the progress dialog closes and the
                        // fallback layout appears in place of the details.
                        override fun onError(e: Exception?) {
                            runOnUiThread {
                                progress?.hide()
                                visibilityLin?.visibility = View.VISIBLE
                            }
                        }

                    })
                } catch (e: Exception) {
                    throw e
                }

            }

            override fun onError(e: Exception?) {
                runOnUiThread {
                    progress?.hide()
                    visibilityLin?.visibility = View.VISIBLE
                }
            }

        })

    }

    /**
     * Up in the action bar closes this screen instead of navigating to a parent. The method
     * returns false in every case, including after finish.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
            }

            // Respond to the action bar's Up/Home button
        }
        return false
    }

    /**
     * Wrapping the base context with CalligraphyContextWrapper lets the Calligraphy library apply
     * its fonts to views inflated in this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, and the user still has to place
     * the call. The "tel:" scheme is what makes the dialer accept the Uri.
     */
    internal fun startDialActivity(phone: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:" + phone)
        startActivity(intent)
    }
}
