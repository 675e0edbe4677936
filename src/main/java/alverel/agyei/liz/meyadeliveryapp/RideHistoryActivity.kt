/*
 * Shows the delivery history for the signed-in customer, or for the driver on driver builds,
 * fetched from the server by ID. onCreate sets up the views and the two shared lists, then sends
 * the request while a progress dialog is shown. If the reply carries an "error" key, it goes to
 * Utils.logout. If it has no "data" array, an empty one, or fails to parse, the progress dialog is
 * hidden and the placeholder layout is shown. Otherwise ParseRidesTask fills rides and
 * ridesFromAndTo off the main thread, and its onPostExecute hides the progress dialog and attaches
 * the adapter that reads both lists.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import java.util.LinkedList

import org.json.JSONArray
import org.json.JSONObject

import alverel.agyei.liz.meyadeliveryapp.adapters.RideHistoryAdapter
import alverel.agyei.liz.meyadeliveryapp.model.Delivery
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import alverel.agyei.liz.meyadeliveryapp.utils.CustomProgressDialog
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener
import alverel.agyei.liz.meyadeliveryapp.utils.Utils

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class RideHistoryActivity : AppCompatActivity() {
    var cache: Cache? = null
    var progress: CustomProgressDialog? = null
    var rvRideHistory: RecyclerView? = null
    var visibilityLin: LinearLayout? = null
    /**
     * rides and ridesFromAndTo are parallel lists: the task appends to both in the same loop pass,
     * so index i of one matches index i of the other.
     */
    var rides: LinkedList<Delivery>? = null
    var ridesFromAndTo: LinkedList<String>? = null
    var status =
            arrayOf("RIDE COMPLETED", "RIDE COMPLETED", "RIDE COMPLETED", "RIDE COMPLETED", "RIDE COMPLETED", "RIDE CANCELLED")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ride_history)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        cache = Cache.getInstance(this@RideHistoryActivity)
        rvRideHistory = findViewById(R.id.rv_ride_history)
        visibilityLin = findViewById(R.id.visibilityLin)
        rides = LinkedList<Delivery>()
        ridesFromAndTo = LinkedList<String>()
        progress = CustomProgressDialog(this@RideHistoryActivity)
        val linearLayoutManager = LinearLayoutManager(this@RideHistoryActivity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rvRideHistory?.layoutManager = linearLayoutManager
        // The ID may be null if the cache holds no customer; it is passed to the request
        // unchanged.
        var id = cache?.customer?.id
        println("Customer ID::::::$id")
        // Driver builds load the driver's history instead of the customer's
        if (getString(R.string.app_status) == "1") {
            id = cache?.driver?.id
        }
        App.request!!.historyDelivery(id, object : RequestListener {


            override fun onBefore() {
                progress?.show()
            }

            override fun onResponse(response: MResponse?) {
                // Each callback wraps its view changes in runOnUiThread, so the UI is touched on
                // the main thread whichever thread the callback arrives on.
                runOnUiThread {
                    try {
                        println("::::::::::::::delivery History" + response?.body)
                        // A null or non-JSON body throws here, and the catch below shows the
                        // placeholder instead.
                        if (JSONObject(response?.body).has("error")) {
                            Utils.logout(this@RideHistoryActivity, response)
                        } else {
                            val jsonObject = JSONObject(response?.body)
                            if (jsonObject.has("data")) {
                                val deliveries: JSONArray = jsonObject.getJSONArray("data")
                                // Both the empty and the missing "data" cases end the same way.
                                // When there is data, the progress dialog stays up until the
                                // task's onPostExecute hides it.
                                if (deliveries.length() == 0) {
                                    if (progress != null) progress?.hide()
                                    if (visibilityLin != null) visibilityLin?.visibility = View.VISIBLE
                                } else {
                                    ParseRidesTask().execute(deliveries)
                                }
                            } else {
                                if (progress != null) progress?.hide()
                                if (visibilityLin != null) visibilityLin?.visibility = View.VISIBLE
                            }
                        }
                    } catch (ex: Exception) {
                        if(progress != null) progress?.hide()
                        ex.printStackTrace()

                        if(visibilityLin != null) visibilityLin?.visibility = View.VISIBLE
                    }
                }
            }
            override fun onError(err: Exception?) {
                runOnUiThread {
                    progress?.hide()
                    visibilityLin?.visibility = View.VISIBLE
                }
            }


        })
    }

    /**
     * Returns false in every case, even after finish() runs for the Up button.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)
        if (item != null) {
            when (item?.itemId) {
                android.R.id.home -> finish()
            }
        }
        return false
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with Calligraphy so its font handling applies to views inflated
        // in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * Takes the JSONArray as its only argument and reports no progress; its result array carries
     * no data.
     */
    inner class ParseRidesTask : AsyncTask<Any?, Void?, Array<String?>>() {
        var arr: JSONArray? = null
        var delivery: Delivery? = null;
        override fun doInBackground(vararg objects: Any?): Array<String?> {

            arr = objects[0] as JSONArray
            // Show at most the first 20 rides
            val limit = if (arr!!.length() > 20) 20 else arr!!.length()
            for (i in 0 until limit) {
                // Each entry is turned back into a string for Delivery.fromJSON. The delivery
                // field is overwritten on every pass.
                delivery = Delivery.fromJSON(arr!!.getJSONObject(i).toString())
                rides?.add(delivery!!)
                // Builds a label such as "A to B". A null location name appears as the text
                // "null".
                ridesFromAndTo?.add(delivery?.customerLocationName + " to " + delivery?.recipientLocationName)
            }
            // Always returns two nulls; onPostExecute reads the filled lists rather than this
            // array.
            return Array(2) { null }
        }

        override fun onPostExecute(strings: Array<String?>) {
            super.onPostExecute(strings)
            // Runs on the main thread after doInBackground has returned, so both lists are
            // complete before the adapter receives them.
            progress?.hide()
            val rideHistoryAdapter = RideHistoryAdapter<Any>(rides, ridesFromAndTo, this@RideHistoryActivity, 0)
            rvRideHistory?.adapter = rideHistoryAdapter
        }

    }
}
