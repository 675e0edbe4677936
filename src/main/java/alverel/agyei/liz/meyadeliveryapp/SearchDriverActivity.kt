/*
 * Searches for a nearby driver for a delivery handed in by the launching screen, showing an
 * animated loader and then a driver-details, not-found or message view chosen from the server's
 * JSON reply. onCreate reads the intent extras, binds views, sends the request and registers a
 * broadcast receiver. The request callback does its view work on the UI thread and, when a driver
 * is found, stores the delivery, driver and a tracking status in the shared Cache. The receiver
 * handles status broadcasts until onDestroy unregisters it, opening a trip-cost dialog when the
 * package is delivered.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide

import alverel.agyei.liz.meyadeliveryapp.Fragments.FullScreenTripCostDialogFragment
import alverel.agyei.liz.meyadeliveryapp.model.Delivery
import alverel.agyei.liz.meyadeliveryapp.model.Driver
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import alverel.agyei.liz.meyadeliveryapp.utils.Config
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener
import alverel.agyei.liz.meyadeliveryapp.utils.RoundedImageView
import alverel.agyei.liz.meyadeliveryapp.utils.Utils

import com.flutterwave.raveandroid.RavePayManager

import org.json.JSONObject

/**
 * Implementing DialogInterface.OnDismissListener lets this activity end itself when a dialog
 * reports its dismissal here.
 */
class SearchDriverActivity : AppCompatActivity(), DialogInterface.OnDismissListener {

private var loaderGifImageView: ImageView?=null
var notFoundLin: LinearLayout? = null
var loaderLin: LinearLayout? = null
var driverDetailsLin: LinearLayout? = null
private var textSearch: TextView? = null
var textMessage: TextView? = null
var goToPaymentBtn: Button? = null
var costTextView: TextView? = null
/**
 * Trip cost read from the "cost" extra, 0.0 when that extra is absent; it is shown on the details
 * view and passed to the payment builder.
 */
var cost: Double? = null
var finishBtn: Button? = null
var closeBtn: Button? = null
var textResponse: TextView? = null
/**
 * The receiver sets this to null after showing the cost dialog, so later broadcasts fall back to
 * the cached current delivery.
 */
var delivery: Delivery? = null
/**
 * Filled only when the reply carries data.driver; it stays null on every other outcome.
 */
var driver: Driver? = null
var cache: Cache? = null
var carDescription: TextView? = null
var driverName: TextView? = null
var driverPic: RoundedImageView? = null
var vehicleRN: TextView? = null
var courierType: String = ""

/**
 * Ends the activity on any dismissal reported to it, so closing the trip-cost dialog also leaves
 * this screen.
 */
override fun onDismiss(dialog: DialogInterface?) {
    finish()
}

override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.search_driver)
    cache = Cache.getInstance(this)
    // The launching intent must carry a "mode" string, because the value is assigned to a non-null
    // property.
    courierType = intent.getStringExtra("mode")
    cost = intent.getDoubleExtra("cost",0.0)
    // The "delivery" extra must be present and be a Delivery; the cast throws otherwise.
    delivery = intent.getSerializableExtra("delivery") as Delivery
    loaderGifImageView = findViewById(R.id.loader) as ImageView
    notFoundLin = findViewById(R.id.notFoundLin) as LinearLayout
    loaderLin = findViewById(R.id.loaderLin) as LinearLayout
    textSearch = findViewById(R.id.txtSearch) as TextView
    textResponse = findViewById(R.id.txtResponse) as TextView
    textMessage = findViewById(R.id.textMessage) as TextView
    driverDetailsLin = findViewById(R.id.driverDetailsLin) as LinearLayout
    costTextView = findViewById(R.id.costTextView) as TextView
    goToPaymentBtn = findViewById(R.id.goToPayment) as Button
    carDescription = findViewById(R.id.carDescription) as TextView
    driverName = findViewById(R.id.riderNameTextView) as TextView
    driverPic = findViewById(R.id.riderImageView) as RoundedImageView
    vehicleRN = findViewById(R.id.vehicleRNText) as TextView
    finishBtn = findViewById(R.id.finishBtn) as Button
    closeBtn = findViewById(R.id.finishBtnn) as Button
    // The close button stays hidden until a reply reports data.res.errors.
    closeBtn?.setVisibility(View.GONE)
    closeBtn?.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            finish()
        }

    })
    // Glide plays the animated loader drawable; the view was bound just above, so the non-null
    // assertion holds.
    Glide.with(this).load(R.drawable.loader).into(loaderGifImageView!!)
    manageBlinkEffect(textSearch)

    // The reply arrives asynchronously; until then only the loader and the blinking search text
    // are visible.
    getNearbyDriver()


    // The receiver stays registered until onDestroy, so status broadcasts are still handled while
    // the screen is paused.
    registerNotificationReceivedReceiver()
    if (cache != null) {
        // The delivery is saved on every creation, before any driver is found;
        // storeCurrentDelivery is only called later, on success.
        cache!!.saveDelivery(delivery)
    }
}

/**
 * Animates the text colour white, red, white over 1500 ms, then plays it backwards, repeating
 * without end; no reference to the animator is kept.
 */
private fun manageBlinkEffect(textView: TextView?) {
    val anim = ObjectAnimator.ofInt(textView, "textColor", Color.WHITE, Color.RED, Color.WHITE)
    anim.duration = 1500
    anim.setRepeatMode(ValueAnimator.REVERSE)
    anim.setRepeatCount(ValueAnimator.INFINITE)
    anim.start();
}

/**
 * Sends the delivery as JSON through App.request.getNearByDrivers and maps the reply onto one
 * screen state; every failure path shows the not-found view with a finish button.
 */
private fun getNearbyDriver() {
    App.request.getNearByDrivers(delivery?.toJSON(), object : RequestListener {
        override fun onResponse(response: MResponse?) {
            runOnUiThread (object: Runnable {
                override fun run() {
                    try {

                        // A null response or body makes this cast throw, which lands in the catch
                        // below and shows the not-found view.
                        val json: JSONObject = JSONObject(response?.getBody() as String)
                        println(json)
                        // Only an error whose code equals AUTHORIZATION_REQUIRED, ignoring case,
                        // logs the user out; any other error object falls through to the not-found
                        // view.
                        if (json.has("error") && json.getJSONObject("error").has("code") && json.getJSONObject("error").getString("code")
                                        .equals("AUTHORIZATION_REQUIRED", ignoreCase = true)) {
                            Utils.logout(this@SearchDriverActivity, response)
                        }
                        else if (json.has("error")) {
                            if (loaderLin != null) {
                                loaderLin?.visibility = View.GONE
                            }
                            if (notFoundLin != null) {
                                notFoundLin?.visibility = View.VISIBLE
                            }
                            if (finishBtn != null) {
                                finishBtn?.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        finish()
                                    }

                                })
                            }

                        }
                        else if (json.has("data")){
                            // Inside data the driver block and the res block are separate ifs, so
                            // both may run, while message is only read when res is absent.
                            println("::::::::::yolo" + json)
                            if (json.getJSONObject("data").has("driver")) {
                                driver = Driver.fromJSON(json.getJSONObject("data").getJSONObject("driver").toString())
                                if (!driver?.getDriverPic().isNullOrEmpty()) {
                                    if (driverPic != null) {
                                        // The picture string is used as a format pattern with the
                                        // user id as argument, so a pattern ending in %s with user
                                        // id 42 becomes the same text ending in 42; cache and user
                                        // must be non-null here.
                                        driverPic?.loadImage(String.format(driver?.getDriverPic()!!, cache?.getUser()?.getId()!!))
                                    }
                                }
                                else {
                                    if (driverPic != null) {
                                        // Without a picture the bundled user icon is shown.
                                        driverPic?.loadImage(R.mipmap.user)
                                    }
                                }


                                if (driverName != null) {
                                    driverName?.setText(driver?.getFullName())
                                }
                                if (carDescription != null) {
                                    // Joins colour and vehicle name with a space; a null vehicle
                                    // or field shows as the text null, for example "Red null".
                                    carDescription?.setText("" + driver?.getVehicle()?.getColor() + " " + driver?.getVehicle()?.getVehicleName())
                                }
                                if (vehicleRN != null) {
                                    vehicleRN?.setText(driver?.getVehicle()?.getRegisteredNumber())
                                }
                                if (loaderLin != null) {
                                    loaderLin?.visibility = View.GONE
                                }
                                if (notFoundLin != null) {
                                    notFoundLin?.visibility = View.GONE
                                }
                                if (driverDetailsLin != null) {
                                    driverDetailsLin?.visibility = View.VISIBLE
                                }
                                if (costTextView != null) {
                                    // Formats to two decimals, so a cost of 12.5 displays as
                                    // 12.50.
                                    costTextView?.setText(String.format("%.2f", cost))
                                }
                                if (goToPaymentBtn != null) {
                                    // The click handler below compares the button text with this
                                    // label to choose tracking over payment.
                                    goToPaymentBtn?.setText(getString(R.string.track_driver))
                                }

                                if (cache != null) {
                                    // Delivery, driver and the package_tracking status are stored
                                    // as soon as a driver is found, before any click, and again on
                                    // the tracking click below.
                                    cache!!.storeCurrentDelivery(delivery)
                                }
                                if (cache != null) {
                                    cache!!.storeCurrentDriver(driver)
                                }
                                if (cache != null) {
                                    cache!!.saveDeliveryStatus("package_tracking")
                                }
                                if (goToPaymentBtn != null) {
                                    goToPaymentBtn?.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            // Because the label is set just above, a click takes
                                            // this tracking branch; the payment branch runs only
                                            // when the button shows some other text.
                                            if (goToPaymentBtn?.getText() == getString(R.string.track_driver)) {
                                                if (cache != null) {
                                                    cache!!.storeCurrentDelivery(delivery)
                                                }
                                                if (cache != null) {
                                                    cache!!.storeCurrentDriver(driver)
                                                }
                                                if (cache != null) {
                                                    cache!!.saveDeliveryStatus("package_tracking")
                                                }
                                                // The delivery and driver go back to the caller as
                                                // result extras before the activity finishes.
                                                val returnIntent = Intent(this@SearchDriverActivity, MainActivity::class.java)
                                                returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                                returnIntent.putExtra("delivery", delivery)
                                                returnIntent.putExtra("driver",driver)
                                                setResult(Config.reqCodeDelivery,returnIntent)
                                                finish()
                                            }
                                            else {
                                                // Builds a RavePayManager pre-authorisation of the
                                                // trip cost in Ghanaian cedis, filling payer details
                                                // from the cached user; cost must be non-null. The
                                                // transaction reference joins driver id, user id and
                                                // the current time in milliseconds, so driver d1 and
                                                // user u7 give d1u7 followed by the millisecond
                                                // count; a null id appears as the text null.
                                                RavePayManager(this@SearchDriverActivity)
                                                        .setAmount(cost!!)
                                                        .setCountry("GH")
                                                        .setCurrency("GHS")
                                                        .setEmail(cache?.getUser()?.getEmail())
                                                        .setfName(cache?.getUser()?.getFirstName())
                                                        .setlName(cache?.getUser()?.getLastName())
                                                        .setNarration("Pay for delivery")
                                                        .setPublicKey(getString(R.string.rave_public_key))
                                                        .setEncryptionKey(getString(R.string.rave_encryption_key))
                                                        .setTxRef(driver?.getId() + "" + cache?.getUser()?.getId() + System.currentTimeMillis())
                                                        .acceptAccountPayments(true)
                                                        .acceptCardPayments(true)
                                                        .acceptMpesaPayments(true)
                                                        .acceptAchPayments(true)
                                                        .acceptGHMobileMoneyPayments(true)
                                                        .onStagingEnv(false)
                                                        .allowSaveCardFeature(true)
                                                        .isPreAuth(true)
                                                        .initialize()
                                            }
                                        }
                                    })
                                }


                            }
                            if (json.getJSONObject("data").has("res")) {
                                // A res object with errors reveals the close button and message
                                // text but leaves the loader as it is.
                                if (json.getJSONObject("data").getJSONObject("res").has("errors")) {
                                    if (closeBtn != null) {
                                        closeBtn?.visibility = View.VISIBLE
                                    }
                                    if (textMessage != null) {
                                        textMessage?.visibility = View.VISIBLE
                                    }
                                }
                            }
                            else if (json.getJSONObject("data").has("message")) {
                                // A server message is shown as the text of the not-found view.
                                if (loaderLin != null) {
                                    loaderLin?.visibility = View.GONE
                                }
                                if (notFoundLin != null) {
                                    notFoundLin?.visibility = View.VISIBLE
                                }
                                if (textResponse != null) {
                                    textResponse?.visibility = View.VISIBLE
                                }
                                if (textMessage != null) {
                                    textMessage?.text = json.getJSONObject("data").getString("message")
                                }
                                if (finishBtn != null) {
                                    finishBtn?.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            finish()
                                        }

                                    })
                                }
                            }
                        }
                        else {
                            // A reply with neither error nor data is treated like an unsuccessful
                            // search.
                            if (loaderLin != null) {
                                loaderLin?.visibility = View.GONE
                            }
                            if (notFoundLin != null) {
                                notFoundLin?.visibility = View.VISIBLE
                            }
                            if (finishBtn != null) {
                                finishBtn?.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        finish()
                                    }

                                })
                            }
                        }
                    } catch (e: Exception) {
                        // Any parse or cast failure, including a missing JSON key, also ends in
                        // the not-found view.
                        e.printStackTrace()
                        if (loaderLin != null) {
                            loaderLin?.visibility = View.GONE
                        }
                        if (notFoundLin != null) {
                            notFoundLin?.visibility = View.VISIBLE
                        }
                        if (finishBtn != null) {
                            finishBtn?.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    finish()
                                }

                            })
                        }
                    }
                }
            })
        }

        // Transport failures get the same not-found view, posted to the UI thread like the success
        // path.
        override fun onError(e: Exception?) {
            runOnUiThread (object: Runnable {
                override fun run() {

                    e?.printStackTrace()
                    if (loaderLin != null) {
                        loaderLin?.visibility = View.GONE
                    }
                    if (notFoundLin != null) {
                        notFoundLin?.visibility = View.VISIBLE
                    }
                    if (finishBtn != null) {
                        finishBtn?.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                finish()
                            }

                        })
                    }
                }
            })
        }

        // Nothing is done before the request starts.
        override fun onBefore() {
        }
    })
}

private fun registerNotificationReceivedReceiver() {
    // Only broadcasts sent with this action reach the receiver.
    val filter = IntentFilter("notification_broadcast_user_intent")
    registerReceiver(receiver, filter)
}

override fun onPause() {
    super.onPause()
    // The flag lives in the companion, so it reflects whichever instance paused or resumed last.
    isScreenVisible = false
}

override fun onDestroy() {
    super.onDestroy()
    if (receiver != null) {
        try {
            // Unregistering is wrapped so an exception here is only logged and does not interrupt
            // destruction.
            unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

override fun onResume() {
    super.onResume()
    isScreenVisible = true
}

/**
 * Back presses are swallowed; the screen is left only through the finish or close buttons, the
 * tracking click or a dialog dismissal.
 */
override fun onBackPressed() {

}

/**
 * Initialised with the instance, before onCreate runs, so it is already set when onCreate
 * registers it.
 */
private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast's status is saved to the cache, whatever its value.
        Cache.getInstance(this@SearchDriverActivity).saveUserStatus(intent)
        val status = intent.extras?.getString("status")
        print("status:::::::::::::" + status)
        when (status) {
            "package_delivered" -> {

                print("in delivered")
                // Covers a repeated delivered broadcast after the field was cleared below.
                if (delivery == null) {
                    print("in delivery null")
                    delivery = cache?.getCurrentDelivery()
                }
                if (delivery != null) {
                    try {
                        val newFragment = FullScreenTripCostDialogFragment()
                        val args = Bundle()
                        // Cost is formatted to two decimals, so 7.0 becomes 7.00, and passed with
                        // the delivery id as string arguments.
                        args.putString("cost", String.format("%.2f", delivery?.getDeliveryCost()))
                        args.putString("id", delivery?.getId())
                        newFragment.setArguments(args)
                        val ft = getSupportFragmentManager().beginTransaction()
                        // commitAllowingStateLoss avoids the exception a normal commit throws when
                        // a broadcast arrives after the activity's state was saved.
                        ft.add(newFragment, FullScreenTripCostDialogFragment.TAG).commitAllowingStateLoss()
                        // Clearing the field makes the next delivered broadcast reload the
                        // delivery from the cache.
                        delivery = null
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
                // Runs whether or not a dialog was shown, overwriting the package_tracking status
                // saved when the driver was found.
                cache?.saveDeliveryStatus("")
            }
        }

    }

}

/**
 * Static visibility flag that other code can read or set without holding this activity.
 */
companion object {
    /**
     * Starts true and stays so until the first onPause.
     */
    private var isScreenVisible = true

    fun isScreenVisible(): Boolean {
        return isScreenVisible
    }

    fun setScreenVisible(screenVisible: Boolean) {
        this.isScreenVisible = screenVisible
    }
}
}
