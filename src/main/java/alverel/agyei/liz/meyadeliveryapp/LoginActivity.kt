/*
 * Runs the login screen: it checks the typed identifier and password, posts them as JSON through
 * the app's shared request object, and on success chains a second request for the user's details.
 * The signin reply's data object decides the outcome: a customer or driver profile and the role
 * are written to the Cache, and after the details arrive the user profile and signed-in flag are
 * stored before MainActivity is started in a fresh task. Every failure path hides the progress row
 * and shows the invalid-credentials text. Builds whose application id contains "driver" accept
 * only the driver role, hide the close button and keep the default back behaviour.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import alverel.agyei.liz.meyadeliveryapp.model.Customer
import alverel.agyei.liz.meyadeliveryapp.model.Driver
import alverel.agyei.liz.meyadeliveryapp.model.User
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener
import alverel.agyei.liz.meyadeliveryapp.utils.Utils
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class LoginActivity : AppCompatActivity() {
    var closeButton: ImageButton? = null
    var loginButton: Button? = null
    var emailEditText: EditText? = null
    var passwordEditText: EditText? = null
    var loginLinearLayout : LinearLayout? = null
    var forgotBtn : Button? = null
    var invalidCredTextView: TextView? = null
    var progressLin: LinearLayout? = null
    /**
     * Obtained at the start of onCreate, before the signed-in check and before any listener can
     * write to it.
     */
    private var cache: Cache? = null
    /**
     * Decides whether closing the screen reopens SignUpOrLoginActivity.
     */
    private var status : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cache = Cache.getInstance(this)
        // The signed-in shortcut applies only when the app_status string resource is "1"; it then
        // opens MainActivity and finishes this screen.
        if(getString(R.string.app_status) == "1"){
            if(cache?.userSignedIn!!){
                val myIntent = Intent(this, MainActivity::class.java)
                startActivity(myIntent)
                finish()
            }
        }
        setContentView(R.layout.login)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        closeButton = findViewById(R.id.closeBtn) as ImageButton?
        loginButton = findViewById(R.id.btn_login) as Button?
        emailEditText = findViewById(R.id.email) as EditText?
        loginLinearLayout = findViewById(R.id.loginLinearLayout) as LinearLayout?
        passwordEditText = findViewById(R.id.password) as EditText?
        forgotBtn = findViewById(R.id.forgotTextView) as Button?
        invalidCredTextView = findViewById(R.id.invalidCredentialsTextView) as TextView?
        progressLin = findViewById(R.id.progressLin) as LinearLayout?

        status = if(intent.hasExtra("status")){
            intent.getBooleanExtra("status", false)
        }else{
            false
        }


        loginButton?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view:View){
                // Hides the previous error so a new attempt starts without it.
                invalidCredTextView?.visibility = View.GONE
                //hide the keyboard
                val inputManager = this@LoginActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager!!.hideSoftInputFromWindow(loginLinearLayout?.windowToken, 0)

                // Email is checked before password, so at most one field error is shown at a time;
                // text that is only whitespace counts as empty.
                val emailEmpty = emailEditText!!.text.toString().trim().isEmpty()
                if(emailEmpty){
                    emailEditText?.error = "Enter email"
                }else{
                    val pwdEmpty = passwordEditText!!.text.toString().trim().isEmpty()
                    if(pwdEmpty){
                        passwordEditText?.error = "Enter Password"
                    }else{
                        val json = JSONObject()
                        val key: String =
                                if (Utils.isValidEmail(emailEditText?.text?.toString())) { "email" } else { "username" }
                        json.put(key, emailEditText?.text?.toString())
                        json.put("password", passwordEditText?.text?.toString())
                        val request = App.request
                        request.signin(json.toString(), object : RequestListener {
                            // Each callback posts its view changes through runOnUiThread, so they
                            // run on the UI thread whichever thread the listener is called from.
                            override fun onBefore() {
                                runOnUiThread(object: Runnable{
                                    override fun run() {
                                      progressLin?.visibility = View.VISIBLE
                                    }
                                })
                            }

                            // A failed request shows the same message as wrong credentials.
                            override fun onError(e: Exception?) {
                                runOnUiThread(object: Runnable{
                                    override fun run() {
                                        e?.printStackTrace()
                                        progressLin?.visibility = View.GONE
                                        invalidCredTextView?.visibility = View.VISIBLE
                                    }
                                })

                            }

                            override fun onResponse(response: MResponse?) {
                                runOnUiThread(object: Runnable {
                                    override fun run() {
                                        val body = response?.body
                                        println(body)
                                        try {
                                            // A body that does not parse, or that lacks a "data"
                                            // object, throws into the catch below and is reported
                                            // as invalid credentials.
                                            val dataJSON = JSONObject(response?.body)
                                            val json = dataJSON.getJSONObject("data")
                                            // Only a data object with both "id" and "userId"
                                            // counts as success. "role" is read with getString, so
                                            // a missing role also ends in the catch.
                                            if(json.has("id") && json.has("userId")) {
                                                val role = json.getString("role")
                                                // "customer" is tested first, so if both profiles
                                                // are present only the customer is saved.
                                                if(json.has("customer")) {
                                                    val customerJSON = json.getJSONObject("customer")
                                                    cache?.saveCustomer(Customer.fromJSON("$customerJSON"))
                                                }else if(json.has("driver")){
                                                    val driver = Driver.fromJSON(json.get("driver").toString())
                                                    cache?.storeDriverProfile(driver)
                                                }

                                                // The role is saved before the build check, so a
                                                // rejected login still leaves it in the cache.
                                                cache?.saveRole(role)
                                                // In a driver build, any role other than exactly
                                                // "driver" shows the wrong_version text, and the
                                                // return leaves run without requesting user details.
                                                if (BuildConfig.APPLICATION_ID.contains("driver") && role != "driver"){
                                                    progressLin?.visibility = View.GONE
                                                    invalidCredTextView?.text = getString(R.string.wrong_version)
                                                    invalidCredTextView?.visibility = View.VISIBLE
                                                    return
                                                }
                                                // The second request uses the userId and id from the
                                                // signin data. Its onBefore does nothing because the
                                                // progress row is already visible.
                                                request.getUserDetails(json.getString("userId"), json.getString("id"), object: RequestListener{
                                                    override fun onBefore() {

                                                    }

                                                    // A failed details request is reported the same way
                                                    // as a failed login.
                                                    override fun onError(e: Exception?) {
                                                        runOnUiThread(object : Runnable {
                                                            override fun run() {
                                                                progressLin?.visibility = View.GONE
                                                                invalidCredTextView?.visibility = View.VISIBLE
                                                            }
                                                        })

                                                    }

                                                    override fun onResponse(response: MResponse?) {
                                                        // The ids from the signin data overwrite whatever
                                                        // the details body set, and the password is stored
                                                        // trimmed. The profile is stored before the
                                                        // signed-in flag is set and before MainActivity
                                                        // opens.
                                                        val user = User.fromJSON(response?.body)
                                                        user.userId = json.getString("userId")
                                                        user.id = json.getString("id")
                                                        user.password = passwordEditText?.text?.toString()?.trim()
                                                        println("${SignUpActivity::class.java.canonicalName}::::$json")
                                                        cache?.storeUserProfile(user)
                                                        cache?.userSignedIn(true)
                                                        val intent = Intent(view.context, MainActivity::class.java)
                                                        // CLEAR_TASK together with NEW_TASK clears the
                                                        // existing task, so back from MainActivity cannot
                                                        // return to this screen.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                                        startActivity(intent)
                                                    }
                                                })
                                            }else{
                                                progressLin?.visibility = View.GONE
                                                invalidCredTextView?.visibility = View.VISIBLE
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            progressLin?.visibility = View.GONE
                                            invalidCredTextView?.visibility = View.VISIBLE
                                        }
                                    }
                                })

                            }

                        })
                    }
                }
            }
        })

        // Driver builds offer no close button, so they can only leave this screen through login or
        // back.
        if (BuildConfig.APPLICATION_ID.contains("driver"))closeButton?.visibility = View.GONE
        closeButton?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view:View){
                // When opened with status true, SignUpOrLoginActivity is started before this
                // screen finishes; otherwise the screen just finishes.
                if (status) startActivity(Intent(view.context, SignUpOrLoginActivity::class.java))
                finish()
            }
        })

        forgotBtn?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view:View){
                // The login screen stays on the stack, so back from the password form returns
                // here.
                startActivity(Intent(view.context,PasswordFormActivity::class.java))
            }
        })

    }

    override fun onBackPressed() {
        // Non-driver builds replace this screen with SignUpOrLoginActivity, while driver builds
        // fall through to the default back handling.
        if (!BuildConfig.APPLICATION_ID.contains("driver")){
            startActivity(Intent(this, SignUpOrLoginActivity::class.java))
            finish()
        }else{
            super.onBackPressed()

        }


    }

    /**
     * Wraps the base context with Calligraphy so that its font settings apply to the views this
     * activity inflates.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }
}
