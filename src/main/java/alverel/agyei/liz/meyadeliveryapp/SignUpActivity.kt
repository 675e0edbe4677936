/*
 * Runs the sign-up screen: a tap on the create-account button checks the form fields one at a
 * time, builds a User from them and caches it. It then fetches the role list and registers the
 * user only from inside that request's response handler, so roleId is already set when the user is
 * serialised. A successful registration caches the server's profile, marks the user signed in,
 * shows a greeting and opens LoginActivity two seconds later. Every network callback switches to
 * the UI thread with runOnUiThread before touching views, and signingIn shows or hides the
 * progress layout.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.util.LinkedList

import alverel.agyei.liz.meyadeliveryapp.model.Roles
import alverel.agyei.liz.meyadeliveryapp.model.User
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener
import alverel.agyei.liz.meyadeliveryapp.utils.Utils

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class SignUpActivity : AppCompatActivity() {

    private var signUpButton: Button? = null
    private var closeButton: ImageButton? = null

    private var userTypeSpinner: Spinner? = null
    private var driverUserTypeSpinner: Spinner? = null
    private var signUpFormLinearLayout: LinearLayout? = null
    private var progressLinearLayout: LinearLayout? = null
    private var signUpSuccessTextView: TextView? = null

    private var firstNameEditText: EditText? = null
    private var lastNameEditText: EditText? = null
    private var emailEditText: EditText? = null
    private var phoneNumberEditText: EditText? = null
    private var passwordEditText: EditText? = null
    private var confirmPasswordEditText: EditText? = null

    /**
     * Shared cache obtained in onCreate; it receives the form profile, the role list and then the
     * server profile, in that order.
     */
    private var cache: Cache? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.signup)

        // Keeps the soft keyboard hidden when the window opens so the whole form is visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }

        // Each view is looked up by id; a missing id leaves the field null, and the !! reads in
        // the validation chain would then throw.
        signUpButton = findViewById(R.id.btn_create_account) as Button?
        closeButton = findViewById(R.id.closeBtn) as ImageButton?
        userTypeSpinner = findViewById(R.id.userType) as Spinner?
        driverUserTypeSpinner = findViewById(R.id.driverUserType) as Spinner?
        signUpFormLinearLayout = findViewById(R.id.signUpForm) as LinearLayout?

        progressLinearLayout = findViewById(R.id.progressLin) as LinearLayout?
        signUpSuccessTextView = findViewById(R.id.activateTextView) as TextView?

        firstNameEditText = findViewById(R.id.fName) as EditText?
        lastNameEditText = findViewById(R.id.lName) as EditText?
        emailEditText = findViewById(R.id.email) as EditText?
        phoneNumberEditText = findViewById(R.id.phone) as EditText?
        passwordEditText = findViewById(R.id.password) as EditText?
        confirmPasswordEditText = findViewById(R.id.confirm_password) as EditText?


        cache = Cache.getInstance(this@SignUpActivity)

        closeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        signUpButton?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // Hides the keyboard first so that field errors and dialogs are not covered by it.
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(signUpFormLinearLayout?.windowToken, 0)


                // Only the first failing check marks its field. Emptiness of email is tested
                // before phone, but email format only after phone, so an empty phone with a
                // malformed email shows just the phone error.
                if (firstNameEditText!!.text.toString().trim().isEmpty()) {
                    firstNameEditText?.error = "Enter First Name"
                } else if (lastNameEditText!!.text.toString().trim().isEmpty()) {
                    lastNameEditText?.error = "Enter Last Name"
                } else if (emailEditText!!.text.toString().trim().isEmpty()) {
                    emailEditText?.error = "Enter email"
                } else if (phoneNumberEditText!!.text.toString().trim().isEmpty()) {
                    phoneNumberEditText?.error = "Enter Phone Number"
                } else if (!Utils.isValidEmail(emailEditText?.text?.toString()?.trim())) {
                    emailEditText?.error = "Enter valid email"
                } else if (passwordEditText!!.text.toString().trim().isEmpty()) {
                    passwordEditText?.error = "Enter Password"
                } else if (confirmPasswordEditText!!.text.toString().trim().isEmpty()) {
                    // An empty confirmation field is reported with the same mismatch message as a
                    // differing one.
                    confirmPasswordEditText?.error = "Passwords do not match"
                } else if (confirmPasswordEditText?.text?.toString() != passwordEditText?.text?.toString()) {
                    confirmPasswordEditText?.error = "Passwords do not match"
                } else {

                    // Values are stored untrimmed; username joins the names with one space, e.g.
                    // "Ama" and "Mensah" give "Ama Mensah".
                    val user = User()
                    user.email = emailEditText?.text?.toString()
                    user.firstName = firstNameEditText?.text?.toString()
                    user.lastName = lastNameEditText?.text?.toString()
                    user.username = firstNameEditText?.text?.toString() + " " + lastNameEditText?.text?.toString()
                    user.password = passwordEditText?.text?.toString()
                    user.phone = phoneNumberEditText?.text?.toString()

                    // Cached before any request, so the cache holds the form data even if both
                    // later requests fail.
                    cache?.storeUserProfile(user)

                    // Registration is chained inside this callback; signUp is never reached if the
                    // roles request fails.
                    App.request.getRoles(object : RequestListener {

                        override fun onBefore() {
                            // Progress stays visible until signUp or an error path hides it.
                            runOnUiThread { signingIn(true) }
                        }

                        override fun onResponse(response: MResponse?) {
                            runOnUiThread {
                                if (response != null) {
                                    val roles = LinkedList<Roles>()
                                    // An error object or any other body that is not an array is a failed request.
                                    val rolesJsonArray = try { JSONArray(response.body) } catch (e: JSONException) { return@runOnUiThread onError(e) }
                                    // An empty array skips the loop; roleId then stays unset and
                                    // registration still goes ahead.
                                    for (i in 0..rolesJsonArray.length() - 1) {
                                        val roleJsonObject = rolesJsonArray.getJSONObject(i)

                                        // Entries lacking either key are neither stored nor
                                        // considered for the role id.
                                        if (roleJsonObject.has("name") && roleJsonObject.has("id")) {
                                            // The match ignores case, so "Customer" counts; if
                                            // several entries match, the last one's id wins.
                                            if (roleJsonObject.getString("name").equals("customer", ignoreCase = true)) {
                                                user.roleId = roleJsonObject.getString("id")
                                            }
                                            // Every entry with both keys is cached, not only the
                                            // customer role.
                                            roles.add(Roles.fromJSON(roleJsonObject.toString()))
                                        }
                                    }

                                    cache?.storeRoles(roles)

                                    // Receives the same User object whose roleId was just set.
                                    signUp(user)
                                } else {
                                    // A null response is handled like a request error.
                                    signingIn(false)
                                    Utils.createStandardOneButtonDialog(this@SignUpActivity, "Error Occurred", "Signing up was unsuccessful. \nPlease check internet connection and try again", "OKAY")
                                }
                            }
                        }

                        override fun onError(e: Exception?) {
                            runOnUiThread {
                                signingIn(false)
                                Utils.createStandardOneButtonDialog(this@SignUpActivity, "Error Occurred", "Signing up was unsuccessful. \nPlease check internet connection and try again", "OKAY")
                            }
                        }
                    })
                }
            }
        })
    }


    /**
     * Sends the user's JSON to the register endpoint and reads the reply body as a JSON object. A
     * "data" key takes priority over an "error" key.
     */
    fun signUp(user: User) {
        App.request.register(user.toJSON(), object : RequestListener {

            override fun onBefore() {
                // Nothing happens before this request; the progress layout is already visible from
                // the roles request.
                runOnUiThread { }
            }

            override fun onResponse(response: MResponse?) {
                runOnUiThread {
                    // The body is parsed afresh in each check. A body holding both keys takes this
                    // branch.
                    if (response != null && JSONObject(response?.body).has("data")) {
                        signingIn(false)
                        val dataJSONObject = JSONObject(response?.body).getJSONObject("data")
                        // Without both email and id the reply counts as a failure, even though
                        // "data" was present.
                        if (dataJSONObject.has("email") && dataJSONObject.has("id")) {

                            System.out.println(SignUpActivity::class.java.canonicalName + "::::" + dataJSONObject)

                            // Replaces the form-built profile cached earlier with the server's
                            // version.
                            cache?.storeUserProfile(User.fromJSON(dataJSONObject.toString()))
                            cache?.userSignedIn(true)

                            signUpSuccessful()

                        } else {
                            signingIn(false)
                            Utils.createStandardOneButtonDialog(this@SignUpActivity, "Error Occurred", "Signing up was unsuccessful. \nPlease check internet connection and try again", "OKAY")
                        }
                    } else if (response != null && JSONObject(response.body).has("error")) {
                        signingIn(false)
                        // "error" must be an object with a string "message"; e.g.
                        // {"error":{"message":"Email taken"}} puts "Email taken" in the dialog.
                        val messageString = JSONObject(response?.body).getJSONObject("error").getString("message")
                        Utils.createStandardOneButtonDialog(this@SignUpActivity, "Error Occurred", messageString, "OKAY")
                    } else {
                        // Reached for a null response or for a body with neither key.
                        signingIn(false)
                        Utils.createStandardOneButtonDialog(this@SignUpActivity, "Error Occurred", "Signing up was unsuccessful. \nPlease check internet connection and try again", "OKAY")

                    }
                }
            }

            override fun onError(e: Exception?) {
                runOnUiThread {
                    signingIn(false)
                    Utils.createStandardOneButtonDialog(this@SignUpActivity, "Error Occurred", "Signing up was unsuccessful. \nPlease check internet connection and try again", "OKAY")
                }
            }
        })
    }

    /**
     * true shows the progress layout and false sets it to GONE, which also frees its layout space.
     */
    fun signingIn(signIn: Boolean) {
        if (signIn) {
            if (progressLinearLayout != null) {
                progressLinearLayout?.visibility = View.VISIBLE
            }
        } else {
            if (progressLinearLayout != null) {
                progressLinearLayout?.visibility = View.GONE
            }
        }
    }


    /**
     * Replaces the form with the success text; progress is hidden here as well, since the success
     * path of signUp hides it only before calling this.
     */
    fun signUpSuccessful() {
        if (signUpFormLinearLayout != null) {
            signUpFormLinearLayout?.visibility = View.GONE
        }
        if (progressLinearLayout != null) {
            progressLinearLayout?.visibility = View.GONE
        }
        if (signUpSuccessTextView != null) {
            signUpSuccessTextView?.visibility = View.VISIBLE
        }
        // The greeting takes the first name from the form field, not from the server reply, and
        // inserts it into the HTML as typed.
        signUpSuccessTextView?.text = Utils.fromHtml("Hello <font color = '#FAAB1A'><b>" + firstNameEditText?.text + "</b></font>, " +
                "Sign up was successful." + "<br /> " +
                "Login with details")

        // The Handler is created on the UI thread, where this method runs. After 2000 ms it opens
        // LoginActivity, and finish takes sign-up off the back stack.
        Handler().postDelayed({
            val intent = Intent(this@SignUpActivity, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }, 2000)
    }


    /**
     * Wraps the base context with Calligraphy so the activity's views use its custom fonts.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }
}
