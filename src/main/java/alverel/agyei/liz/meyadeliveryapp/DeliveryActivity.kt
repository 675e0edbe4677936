/*
 * Collects a delivery request from the form (package description, recipient name and phone,
 * courier type, and pick-up and destination places chosen through Places autocomplete), prices it,
 * and passes it on to driver search. onCreate wires the views and listeners. The deliver button
 * checks the fields, builds a Delivery and calls getDistanceAndTime, which builds a directions URL
 * and runs GetDistanceAndDuration. That task fetches the route in the background, computes the
 * fare from the returned distance text, and shows a dialog whose PROCEED button starts
 * SearchDriverActivity with the mode, cost and delivery extras. The flags pickUpEntered and
 * destinationEntered, set by the place listeners and cleared by the clear buttons, decide which
 * coordinates are used. The bottom-sheet methods and onActivityResult give cash, card-form and
 * Rave payment paths, each of which can end in that same launch.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatRadioButton
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.SimpleAdapter
import android.widget.Toast

import com.braintreepayments.cardform.view.CardForm
import com.flutterwave.raveandroid.RaveConstants
import com.flutterwave.raveandroid.RavePayActivity
import com.flutterwave.raveandroid.RavePayManager
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener
import com.mapbox.geojson.Point

import java.text.DecimalFormat
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

import alverel.agyei.liz.meyadeliveryapp.model.Delivery
import alverel.agyei.liz.meyadeliveryapp.model.Location
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import alverel.agyei.liz.meyadeliveryapp.utils.CustomProgressDialog
import alverel.agyei.liz.meyadeliveryapp.utils.HttpUtils
import alverel.agyei.liz.meyadeliveryapp.utils.InternetCheck
import alverel.agyei.liz.meyadeliveryapp.utils.JUtils

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Implements PlaceSelectionListener so the destination fragment reports its selections straight to
 * this activity's onPlaceSelected and onError.
 */
class DeliveryActivity : AppCompatActivity(), PlaceSelectionListener {
    /**
     * Set true only by onPlaceSelected and set false by the destination clear button. The deliver
     * button stops with a Snackbar while it is false.
     */
    var destinationEntered= false
    /**
     * Chooses the route origin. When true, pickUpPlace's coordinates and name are used. When
     * false, currentLocation and featureName are used.
     */
    var pickUpEntered = false
    /**
     * Holds 0.0 until GetDistanceAndDuration writes the quoted fare back here. Every later
     * driver-search or payment launch sends this value.
     */
    var cost = 0.0

    var tilPayOptions: TextInputLayout? = null

    var btnDeliver: Button? = null

    var cache: Cache? = null

    /**
     * Stays null when the starting intent has no "currentLoc" extra.
     */
    var currentLocation: Point? = null
    private var pickUpPlace: Place? = null
    private var destination: Place? = null

    var edPackageDescription: EditText? = null
    var edPhone: EditText? = null
    var edRecipientName: EditText? = null
    var rgModeGroup: RadioGroup? = null

    /**
     * When false, openBottomSheetDialog skips the payment sheet and goes straight to driver
     * search.
     */
    var isPayNow = false

    var tilPackageDescription: TextInputLayout? = null
    var tilRecipientName: TextInputLayout? = null
    var tilPhone: TextInputLayout? = null

    /**
     * Replaced by a new Delivery on every deliver tap, so fields from an earlier quote are not
     * carried over.
     */
    var delivery: Delivery? = null
    /**
     * The default matches the motor bike radio option. The fare calculation in onPostExecute
     * compares against these exact strings.
     */
    var courierType="Motor Bike"
    /**
     * Stays empty until the geocoding thread fills it. getDistanceAndTime shows "current location"
     * as the pick-up label while it is empty.
     */
    var featureName=""

    private var radioMotorBike: AppCompatRadioButton? = null
    private var radioCar: AppCompatRadioButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        cache = Cache.getInstance(this)

        setContentView(R.layout.delivery_form)

        // Places must be initialized before the autocomplete fragments below are configured or
        // used.
        Places.initialize(applicationContext, getString(R.string.er))

        val placesClient = Places.createClient(this)

        Cache.getInstance(this).saveUserStatus(Intent())

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Both checks guard the cast. Without the extra, currentLocation stays null and the
        // pick-up must come from autocomplete.
        if (intent.hasExtra("currentLoc") && intent.getSerializableExtra("currentLoc") != null)
            currentLocation = intent.getSerializableExtra("currentLoc") as Point

        edPackageDescription = findViewById<View>(R.id.ed_package_name) as EditText?
        edPhone = findViewById<View>(R.id.ed_phone) as EditText?
        edRecipientName = findViewById<View>(R.id.ed_recipient_name) as EditText?
        tilPackageDescription = findViewById<View>(R.id.til_package_name) as TextInputLayout?
        tilRecipientName = findViewById<View>(R.id.til_recipient_name) as TextInputLayout?
        tilPhone = findViewById<View>(R.id.til_phone) as TextInputLayout?
        tilPayOptions = findViewById<View>(R.id.til_payOptions) as TextInputLayout?
        rgModeGroup = findViewById<View>(R.id.modeGroup) as RadioGroup?
        btnDeliver = findViewById<View>(R.id.requestDeliveryButton) as Button?
        radioCar = findViewById<View>(R.id.carCheckbox) as AppCompatRadioButton?
        radioMotorBike = findViewById<View>(R.id.motorCheckbox) as AppCompatRadioButton?


        val inputManager = this
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Keeps the soft keyboard from covering the form when the screen opens.
        inputManager.hideSoftInputFromWindow(tilPackageDescription?.windowToken, 0)

        val autocompleteFragmentTo = supportFragmentManager.findFragmentById(R.id.to_place_autocomplete_fragment) as AutocompleteSupportFragment
        val autocompleteFragmentFrom = supportFragmentManager.findFragmentById(R.id.from_place_autocomplete_fragment) as AutocompleteSupportFragment



        autocompleteFragmentTo.setHint("Destination Location")

        // LAT_LNG is needed because the click handler and getDistanceAndTime read place.latLng.
        // NAME supplies the destination label shown in the cost dialog.
        autocompleteFragmentTo.setPlaceFields(listOf(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG))
        // Restricts suggestions to places in Ghana.
        autocompleteFragmentTo.setCountry("GH")

        // The destination listener is the activity itself, while the pick-up fragment gets an
        // anonymous listener further down.
        autocompleteFragmentTo.setOnPlaceSelectedListener(this)

        val toFragment = autocompleteFragmentTo.view
        if (toFragment != null) {
            // This replaces the widget's own clear action so the flag is reset together with the
            // text. The old destination object is kept but ignored until a new selection sets the
            // flag again.
            val toLocationClose = toFragment.findViewById<View>(R.id.place_autocomplete_clear_button)
            if (toLocationClose != null) {
                toLocationClose.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        autocompleteFragmentTo.setText("")
                        v.visibility = View.GONE
                        destinationEntered=false
                    }
                })
            }
        }

        // Resolve a readable name for the current location once internet is available
        val runnable = Runnable {
            // Geocoding runs only when the check reports true. Otherwise featureName stays empty
            // and the fallback label is used.
            InternetCheck(InternetCheck.Consumer { internet ->
                if (internet == true) {
                    try {
                        val geocoder: Geocoder = Geocoder(this@DeliveryActivity.getApplicationContext(), Locale.getDefault())
                        var addresses : MutableList<Address>

                        // The label joins the first result's feature name and sub-admin area with
                        // ", ". No location or no result leaves it empty.
                        featureName = if(currentLocation != null) {
                            addresses = geocoder.getFromLocation(currentLocation!!.latitude(), currentLocation!!.longitude(), 1)
                            if(addresses != null && addresses.size>0)
                                addresses.get(0).featureName+", "+addresses.get(0).subAdminArea
                            else ""
                        }else ""

                        print(">>>>>>>" + featureName)
                    } catch (e: Exception) {
                        featureName =""
                        e.printStackTrace()
                    }
                }
            })
        }
        // Geocoder lookups block, so they run on a separate thread rather than holding up
        // onCreate.
        try {
            Thread(runnable).start()
        } catch (e: Exception) {
            e.printStackTrace()
        }



        autocompleteFragmentFrom.setHint("Pick-up Location")

        // Requests the same fields as the destination fragment, since both places go through the
        // same coordinate and name reads.
        autocompleteFragmentFrom.setPlaceFields(listOf(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG))
        autocompleteFragmentFrom.setCountry("GH")

        // Picking a pick-up place stores it and switches the route origin away from
        // currentLocation.
        autocompleteFragmentFrom.setOnPlaceSelectedListener(object : PlaceSelectionListener {
            override fun onPlaceSelected(place: Place) {
                pickUpEntered=true
                Log.i(">>>>>", "Place: " + place.latLng)
                pickUpPlace = place
            }

            override fun onError(status: Status) {
                Log.i(">>>>>", "An error occurred: $status")
            }
        })

        val fromFragment = autocompleteFragmentFrom.view
        if (fromFragment != null) {
            // Clearing the pick-up resets the flag, so the next quote starts again from
            // currentLocation. pickUpPlace keeps its old value but is no longer read.
            val fromLocationClose = fromFragment.findViewById<View>(R.id.place_autocomplete_clear_button)
            if (fromLocationClose != null) {
                fromLocationClose.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        autocompleteFragmentFrom.setText("")
                        v.visibility = View.GONE
                        pickUpEntered=false
                    }
                })
            }
        }

        // Maps the checked radio id to the courier string used in the fare and the driver-search
        // "mode" extra. Any other id leaves courierType unchanged.
        rgModeGroup?.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                if (checkedId == R.id.motorCheckbox)
                    courierType="Motor Bike"
                 else if (checkedId == R.id.carCheckbox)
                     courierType= "Car"
            }

        })



        // Prefills the text fields only when the cached delivery has a non-empty id. Places and
        // courier type are not restored.
        if (cache?.delivery?.id != null && !cache?.delivery?.id.isNullOrEmpty())
        {
            edPackageDescription?.setText(cache?.delivery?.packageName)
            edPhone?.setText(cache?.delivery?.recipientPhoneNumber)
            edRecipientName?.setText(cache?.delivery?.recipientFullName)
        }


        btnDeliver?.setOnClickListener { view ->
            tilRecipientName?.isErrorEnabled = false
            tilPhone?.isErrorEnabled = false
            tilPackageDescription?.isErrorEnabled = false
            tilPayOptions?.isErrorEnabled=false

            // Keeps at most six decimal places. For example, 5.6037168 is formatted as "5.603717"
            // and parsed back to a Double.
            val df = DecimalFormat("#.######")



            // Checks run in order and the first failure returns. A pick-up place is not required,
            // because currentLocation is used instead.
            if (edPackageDescription?.text.toString().trim().isEmpty()) {
                tilPackageDescription?.error = "Enter Package Description"
                return@setOnClickListener
            } else if (edRecipientName?.text.toString().trim().isEmpty()) {
                tilRecipientName?.error = "Enter Recipient Name"
                return@setOnClickListener
            } else if (edPhone?.text.toString().trim().isEmpty()) {
                tilPhone?.error = "Enter Recipient Phone Number"
                return@setOnClickListener
            }else if (!destinationEntered) {
                Snackbar.make(view.rootView, "Enter destination Address", Snackbar.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Hides the keyboard before the progress dialog and cost dialog appear.
            val inputManager = this@DeliveryActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.rootView.windowToken, 0)

            delivery = Delivery()
            delivery?.customerId = cache?.customer?.id
            val loc: Location = Location()
            // The pick-up coordinates come from the same source getDistanceAndTime uses for the
            // route origin.
            if(!pickUpEntered) {
                loc.lng = df.format(currentLocation?.longitude()).toDouble()
                loc.lat = df.format(currentLocation?.latitude()).toDouble()
            }
            else {
                println("location" + pickUpPlace?.latLng?.latitude)
                loc.lat = df.format(pickUpPlace?.latLng?.latitude).toDouble()
                loc.lng = df.format(pickUpPlace?.latLng?.longitude).toDouble()
            }
            delivery?.customerLocation = loc
            val loc2: Location = Location()

                loc2.lat = df.format(destination?.latLng?.latitude).toDouble()
                loc2.lng = df.format(destination?.latLng?.longitude).toDouble()

            // A case-insensitive match, so "Birthday Cake" or "cupcakes" both set isCake.
            // onPostExecute then adds 10 to the fare.
            delivery?.isCake = edPackageDescription?.text!!.contains("cake", true)

            delivery?.recipientLocation = loc2
            // This is the previous quote, or 0.0 on the first tap. onPostExecute overwrites it
            // with the new fare.
            delivery?.deliveryCost = cost
            delivery?.packageName = edPackageDescription?.text.toString()
            delivery?.recipientPhoneNumber = edPhone?.text.toString()
            delivery?.recipientFullName = edRecipientName?.text.toString()
            delivery?.courierType=courierType

            // Starts the quote. Nothing is sent to driver search until the user taps PROCEED in
            // the cost dialog.
            getDistanceAndTime(delivery!!)
        }
    }

    /**
     * Stores the selection and unblocks the deliver button's destination check.
     */
    override fun onPlaceSelected(place: Place) {
        destinationEntered = true
        destination=place
    }

    /**
     * A failed selection leaves the previous destination and destinationEntered unchanged.
     */
    override fun onError(status: Status) {

    }


    /**
     * The up arrow closes the activity. The method returns false in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)
        if (item != null && item.getItemId() == android.R.id.home)
            finish()
        return false
    }

    private fun getDistanceAndTime(delivery: Delivery) {
        // Holds the origin first and the destination second, because getDistanceAndTime reads
        // indices 0 and 1 when it builds the URL.
        var waypoints = ArrayList<Point>()
        if(pickUpEntered)
            waypoints.add(Point.fromLngLat(pickUpPlace?.latLng?.longitude!!,pickUpPlace?.latLng?.latitude!!))
        else if (currentLocation!=null)
            waypoints.add(currentLocation!!)

        waypoints.add(Point.fromLngLat(destination?.latLng?.longitude!!, destination?.latLng?.latitude!!))

        // This label goes into the cost dialog and into delivery.customerLocationName.
        val pickupLoc = if (!pickUpEntered) {
            if (featureName.isEmpty()) "current location"
            else featureName
        } else {
            pickUpPlace?.name.toString()
        }

        // The points are converted to Mapbox LatLng for getDirectionsUrl, which uses its default
        // "driving" mode.
        var directionsUrl = getDirectionsUrl(com.mapbox.mapboxsdk.geometry.LatLng(waypoints[0].latitude(), waypoints[0].longitude()), com.mapbox.mapboxsdk.geometry.LatLng(waypoints[1].latitude(), waypoints[1].longitude()))

        // The URL is the only parameter, so doInBackground reads it as params[0].
        GetDistanceAndDuration(this@DeliveryActivity,delivery,pickupLoc,destination?.name!!,courierType).execute(directionsUrl)
    }





    /**
     * Wraps the base context with Calligraphy so its font handling applies to this activity's
     * views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }


    /**
     * Haversine great-circle distance in kilometres. For example, two points one degree of
     * latitude apart on the same meridian give 6371 × π/180 ≈ 111.19 km.
     */
    fun calculationByDistance(initialLatLng: android.location.Location, finalLatLng: android.location.Location): Double {
        val Radius = 6371// radius of earth in Km
        val dLat = toRadians(finalLatLng.latitude - initialLatLng.latitude)
        val dLon = toRadians(finalLatLng.longitude - initialLatLng.longitude)
        val lat1 = toRadians(initialLatLng.latitude)
        val lat2 = toRadians(finalLatLng.latitude)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + (Math.sin(dLon / 2) * Math.sin(dLon / 2)
                * Math.cos(lat1) * Math.cos(lat2))
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))

        return Radius * c
    }

    /**
     * A nested class, not an inner one, so it has no implicit reference to the activity.
     * onPostExecute casts the passed context back to DeliveryActivity to store the fare.
     */
    class GetDistanceAndDuration : AsyncTask<String, String, String> {
        var progressDialog: CustomProgressDialog? = null
        var averageDistance = ""
        var averageDuration = ""
        var pickUpLocation = ""
        var destinationLocation = ""
        var courierType = ""

        var context:Context? = null
        var delivery:Delivery? = null

        /**
         * Leaves context and delivery null. Only the five-argument constructor below supplies the
         * values onPostExecute needs.
         */
        constructor() : super() {

        }

        constructor(
                context: Context,
                delivery: Delivery,
                pickUpLocation: String,
                destinationLocation: String,
                courierType: String
        ) : this() {
            this.context = context
            this.delivery = delivery
            this.pickUpLocation = pickUpLocation
            this.destinationLocation = destinationLocation
            this.courierType = courierType
        }

        /**
         * Runs on the main thread before the request. The dialog stays up until onPostExecute
         * hides it.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = CustomProgressDialog(context)
            progressDialog?.show()
        }

        /**
         * Returns the response body, or "" if the request throws. Either result is handed to
         * onPostExecute.
         */
        override fun doInBackground(vararg params: String): String? {

            var content: String

            try {
                // The API key is left out of the logged URL
                println("url:::>>>" + params[0].substringBefore("&key="))
                content = HttpUtils.getContents(params[0])
            } catch (e: Exception) {
                Log.d("Background Task", e.toString())
                return ""
            }

            try {
                println("data:::>>>" + content)

            } catch (e: Exception) {
                Log.d("Background Task", e.toString())
            }

            return content
        }

        /**
         * Runs on the main thread. An empty or malformed result throws JSONException during
         * parsing. That is caught, the two texts stay empty, and the early returns below stop
         * pricing.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            println("result:::>>>" + result)
            try {

                // Reads routes[0].legs[0].distance.text and duration.text, the readable strings
                // such as "4.0 km" and "15 mins".
                var jRoutes = JSONObject(result)
                var jRoute = jRoutes.getJSONArray("routes").getJSONObject(0)
                var jLegs = jRoute.getJSONArray("legs").getJSONObject(0)
                var jDistance = jLegs.getJSONObject("distance")
                var jDuration = jLegs.getJSONObject("duration")
                averageDistance = jDistance.getString("text")
                averageDuration = jDuration.getString("text")
                println()
                println()

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // The dialog is hidden before the early returns, so a failed quote does not leave the
            // spinner showing.
            progressDialog?.hide()

            println(">>>>>>>> "+averageDuration.replace(Regex("[^0-9.]"), ""))
            // Keeps only digits and dots from the API text. For example, "15 mins" becomes 15.0
            // and "4.0 km" becomes 4.0. With no route the texts are empty, and nothing is priced.
            var duration = averageDuration.replace(Regex("[^0-9.]"), "").toDoubleOrNull() ?: return
            // The duration is stored before the distance is parsed, so a route with a usable
            // duration but no usable distance still updates it.
            delivery?.averageDuration = duration
            var distance = averageDistance.replace(Regex("[^0-9.]"), "").toDoubleOrNull() ?: return
            // A short route comes in metres, e.g. "850 m" is 0.85 km.
            if (averageDistance.endsWith(" m")) distance /= 1000
            println(":::::::::::::::::"+distance)
            // Motor Bike fare is distance × 1 + 3.20, rounded to two decimals. For example, 4.0 km
            // gives 7.20. Car fare is distance × 1.2 + 6, so 4.0 km gives 10.80. Any other
            // courierType prices at 0.0 and is then raised by the minimum below.
            // These strings must match the values courierType is given in the radio listener in
            // onCreate. A mismatch falls through to 0.0.
            var cost = if (courierType =="Motor Bike")
                java.lang.Double.valueOf(String.format("%.2f", distance * 1 + 3.20))
            else if(courierType=="Car")
                java.lang.Double.valueOf(String.format("%.2f", distance * 1.2 + 6))
            else
                0.0

            // Sets a floor for short trips. For example, a 1.0 km Motor Bike trip prices at 4.20
            // and is raised to 5.0.
            if(cost<5.0)
                cost=5.0



            // Fractions below .5 and above .5 both go up to the next whole number. For example,
            // 7.20 becomes 8.0 and 10.80 becomes 11.0. A whole amount or a fraction of exactly .5
            // matches neither branch, so 5.0 and 7.50 stay.
            if (cost - cost.toInt() > 0 && cost - cost.toInt() < 0.5)
                cost = (cost.toInt() + 1.0)
            else if (cost - cost.toInt() > 0.5)
                cost = (cost.toInt() + 1).toDouble()

            // The cake charge is added after rounding, so an 8.0 fare becomes 18.0.
            if (delivery?.isCake!!)
                cost+=10

            // The route labels passed into the constructor are copied onto the delivery that goes
            // to driver search.
            delivery?.deliveryCost = cost
            delivery?.customerLocationName=pickUpLocation
            delivery?.recipientLocationName=destinationLocation

            // Kept for the payment and driver search that openBottomSheetDialog opens.
            (context as DeliveryActivity).cost = cost

            // Declared before the call so both click listeners can dismiss the dialog they belong
            // to.
            var dialog: Dialog?=null


            // Always shows two decimals, for example 11.0 as "11.00".
            var costTxt:String = String.format("%.2f", cost)

            // The message is marked up with <b>, <br /> and <h1> tags and shows the duration,
            // distance, both place labels and the GHS amount. The second listener only dismisses
            // the dialog.
            dialog = JUtils.createNGIFDialog(
                    context,
                    "DELIVERY COST",
                    "Estimated Time: " + "<b>" + averageDuration + "</b>" + " <br /><br /> Distance: " + "<b>" + averageDistance + "</b><br /><br />" + pickUpLocation + "  -- " + destinationLocation + " <h1><br />GHS" + costTxt + "</h1>", "PROCEED",
                    R.mipmap.map_pin, object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog?.dismiss()
                    // Sends the same extras as the payment paths. FLAG_ACTIVITY_FORWARD_RESULT
                    // passes any result this activity's caller expects on to the new activity, and
                    // this activity then finishes.
                    val intent = Intent(context, SearchDriverActivity::class.java)
                    intent.putExtra("mode", courierType)
                    intent.putExtra("cost", cost)
                    intent.putExtra("delivery", delivery)
                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                    context?.startActivity(intent)
                    (context as Activity).finish()
                }
            }, object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog?.dismiss()
                } //end of onClick
            })
            dialog?.show()
        } //end of onPostExecute
    }

    /**
     * Builds a Google Directions request with "lat,lng" pairs. For example, an origin at 5.6,
     * -0.19 becomes "origin=5.6,-0.19", and JSON output is requested.
     */
    private fun getDirectionsUrl(origin: com.mapbox.mapboxsdk.geometry.LatLng, dest: com.mapbox.mapboxsdk.geometry.LatLng, mode: String = "driving"): String {

        // Origin of route
        val str_origin = "origin=" + origin.latitude + "," + origin.longitude

        // Destination of route
        val str_dest = "destination=" + dest.latitude + "," + dest.longitude

        // Sensor disabled
        val sensor = "sensor=false"

        val mode = "mode=" + mode

        // Building the parameters to the web service
        val parameters = "$str_origin&$str_dest&$sensor&$mode" + "&key=" + "YOUR_GOOGLE_MAPS_API_KEY"

        // Output format
        val output = "json"

        // Building the url to the web service
        return "https://maps.googleapis.com/maps/api/directions/$output?$parameters"
    }


    /**
     * Converts degrees to radians. For example, 180 becomes π.
     */
    fun toRadians(deg: Double): Double {
        return deg * (Math.PI / 180)
    }

    /**
     * With isPayNow false, this goes straight to driver search. Otherwise it shows a two-item
     * sheet: cash (position 0) or card (position 1).
     */
    fun openBottomSheetDialog(view: View) {
        if(!isPayNow) {
        val intent = Intent(this@DeliveryActivity, SearchDriverActivity::class.java)
        intent.putExtra("mode", courierType)
        intent.putExtra("cost", cost)
        intent.putExtra("delivery", delivery)
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        startActivity(intent)
        this@DeliveryActivity.finish()
        }
        else{
            val mBottomSheetDialog = BottomSheetDialog(view.context)
            mBottomSheetDialog.setContentView(R.layout.payment_option)
            val listView = mBottomSheetDialog.findViewById(R.id.lv) as ListView

            val flags = arrayOf("Pay with Cash", "Pay with card")
            val image = intArrayOf(R.mipmap.cash, R.mipmap.card)
            val aList = ArrayList<HashMap<String, String>>()
            // Each row maps "txt" to its label and "flag" to its drawable id as a string.
            // SimpleAdapter parses that string as the image resource for R.id.flag.
            for (i in image.indices) {

                val hm = HashMap<String, String>()
                hm["txt"] = flags[i]
                hm["flag"] = image[i].toString()
                aList.add(hm)
            }

            val from = arrayOf("flag", "txt")
            val to = intArrayOf(R.id.flag, R.id.txt)

            val adapter = SimpleAdapter(this@DeliveryActivity, aList, R.layout.listview_layout, from, to)
            listView.adapter = adapter
            listView.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                if (position == 0) {
                    val intent = Intent(this@DeliveryActivity, SearchDriverActivity::class.java)
                    intent.putExtra("mode", courierType)
                    intent.putExtra("cost", cost)
                    intent.putExtra("delivery", delivery)
                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                    startActivity(intent)
                    this@DeliveryActivity.finish()
                } else if (position == 1) {

                    // Opens Rave checkout for the quoted cost in GHS. The transaction reference
                    // joins the user id with the current time in milliseconds, so repeated
                    // attempts get different references. The outcome comes back through
                    // onActivityResult.
                    val ravePayInitializer = RavePayManager(this@DeliveryActivity)
                            .setAmount(cost)
                            .setCountry("GH")
                            .setCurrency("GHS")
                            .setEmail(cache?.getUser()?.email)
                            .setfName(cache?.getUser()?.firstName)
                            .setlName(cache?.getUser()?.lastName)
                            .setNarration("Pay for delivery")
                            .setPublicKey(getString(R.string.rave_public_key))
                            .setEncryptionKey(getString(R.string.rave_encryption_key))
                            .setTxRef(cache?.getUser()?.id+System.currentTimeMillis().toString())
                            .acceptAccountPayments(true)
                            .acceptCardPayments(true)
                            .acceptMpesaPayments(false)
                            .acceptAchPayments(true)
                            .acceptGHMobileMoneyPayments(true)
                            .onStagingEnv(false)
                            .allowSaveCardFeature(true)
                            .isPreAuth(true)
                            .initialize()

                }
            }
            // The sheet is shown only while the hosting activity is not finishing, since a dialog
            // shown on a finishing window cannot attach.
            if (!(view.context as Activity).isFinishing()) {
                mBottomSheetDialog.show()
            }
        }
    }

    /**
     * Shows a card form that requires every field, including postal code and mobile number. Its
     * pay button launches driver search with the same extras as the other paths.
     */
    fun openPayBottomSheetDialog(view: View) {
        val mBottomSheetDialog = BottomSheetDialog(view.context)
        mBottomSheetDialog.setContentView(R.layout.smartcardpayment)
        val payButton = mBottomSheetDialog.findViewById(R.id.payBtn) as Button
        val cardForm = mBottomSheetDialog.findViewById(R.id.card_form) as CardForm
        // setup(this) needs an AppCompatActivity, which this activity is.
        cardForm.cardRequired(true).expirationRequired(true).cvvRequired(true).cardholderName(CardForm.FIELD_REQUIRED)
                .postalCodeRequired(true)
                .mobileNumberRequired(true).mobileNumberExplanation("SMS is required on this number")
                .actionLabel("Pay for Trip")
                .setup(this)
        payButton?.setOnClickListener {
            val intent = Intent(this@DeliveryActivity, SearchDriverActivity::class.java)
            intent.putExtra("mode", courierType)
            intent.putExtra("cost", cost)
            intent.putExtra("delivery", delivery)
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            startActivity(intent)
            this@DeliveryActivity.finish()
        }
        if (!(view.context as Activity).isFinishing()) {
            mBottomSheetDialog.show()
        }
    }



    /**
     * Only Rave results that carry data are handled. Success launches driver search, while error
     * and cancel show the "response" text in a toast and keep the user on the form.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RaveConstants.RAVE_REQUEST_CODE && data != null) {
            val message = data.getStringExtra("response")

            if (resultCode == RavePayActivity.RESULT_SUCCESS) {
                println("SUCCESS $message")
                val intent = Intent(this@DeliveryActivity, SearchDriverActivity::class.java)
                intent.putExtra("mode", courierType)
                intent.putExtra("cost", cost)
                intent.putExtra("delivery", delivery)
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                startActivity(intent)
                this@DeliveryActivity.finish()
            } else if (resultCode == RavePayActivity.RESULT_ERROR) {
                Toast.makeText(this, "ERROR $message", Toast.LENGTH_SHORT).show()
            } else if (resultCode == RavePayActivity.RESULT_CANCELLED) {
                Toast.makeText(this, "CANCELLED $message", Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
