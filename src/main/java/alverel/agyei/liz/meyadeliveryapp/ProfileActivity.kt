/*
 * Shows the signed-in user's profile from Cache, lets the user edit name, email and phone and pick
 * a new picture, and sends the edits to the server. Edits build up in a fresh User: the picker
 * path (requestPermission, then onRequestPermissionsResult, openFilePicker and onActivityResult)
 * sets its profileImage, and the update button fills the text fields just before
 * App.request.update is called. Server callbacks switch to the UI thread before they touch views.
 * A good reply is stored in Cache, and the screen shows a greeting and closes itself. The options
 * menu also offers logout, either through the server or only on the device.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.github.javiersantos.materialstyleddialogs.enums.Style
import com.onesignal.OneSignal

import java.io.File

import org.json.JSONException
import org.json.JSONObject

import alverel.agyei.liz.meyadeliveryapp.model.User
import alverel.agyei.liz.meyadeliveryapp.services.BackgroundService
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import alverel.agyei.liz.meyadeliveryapp.utils.CustomProgressDialog
import alverel.agyei.liz.meyadeliveryapp.utils.RoundedImageView
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener
import alverel.agyei.liz.meyadeliveryapp.utils.Utils

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class ProfileActivity : AppCompatActivity() {

    internal var firstNameEditText: EditText? = null
    internal var lastNameEditText: EditText? = null
    internal var emailEditText: EditText? = null
    internal var phoneEditText: EditText? = null
    internal var signUpFormLinearLayout: LinearLayout? = null
    private var profileImageView: RoundedImageView? = null
    private var progressLinearLayout: LinearLayout? = null
    private var signUpSuccessTextView: TextView? = null
    private var updateButton: Button? = null
    private var changeImageButton: ImageButton? = null
    /**
     * Last picture URI chosen in the picker. It is copied into user.profileImage but is only sent
     * when the update button is pressed.
     */
    private var uri: Uri? = null
    /**
     * Starts empty in onCreate, not as a copy of the cached user. Only the fields set by the
     * update button and the picker are filled before it is serialized with toJSON.
     */
    var user: User? = null
    internal var cache: Cache? = null
    /**
     * Request codes tell the permission callback and the activity result callback which request
     * they are answering.
     */
    private var REQUEST_READ_PERMISSION = 7
    private var REQUEST_GET_SINGLE_FILE = 77
     /**
      * Used only by the server logout path: it is shown in onBefore and hidden in onError.
      */
     var progressDialog: CustomProgressDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile)

        // Keeps the keyboard closed on entry, so it does not cover the prefilled form.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        changeImageButton = findViewById(R.id.changeImageButton) as ImageButton?
        updateButton = findViewById(R.id.btn_create_account) as Button?
        signUpFormLinearLayout = findViewById(R.id.signUpForm) as LinearLayout?
        profileImageView = findViewById(R.id.profileImageView) as RoundedImageView?
        progressLinearLayout = findViewById(R.id.progressLin) as LinearLayout?
        signUpSuccessTextView = findViewById(R.id.activateTextView) as TextView?
        firstNameEditText = findViewById(R.id.fName) as EditText?
        lastNameEditText = findViewById(R.id.lName) as EditText?
        emailEditText = findViewById(R.id.email) as EditText?
        phoneEditText = findViewById(R.id.phone) as EditText?

        cache = Cache.getInstance(this)
        user = User()


        // Runs on the view's message queue, so the image loads after the view is attached. When
        // the cached user has no picture, an empty Uri is passed instead.
        profileImageView?.post {
            if (cache?.user?.profileImage != null){
                profileImageView?.loadImage(Uri.parse(cache?.user?.profileImage))
            } else{
                profileImageView?.loadImage(Uri.parse(""))
            }

        }

        //set editTexts
        firstNameEditText?.setText(cache?.user?.firstName)
        lastNameEditText?.setText(cache?.user?.lastName)
        emailEditText?.setText(cache?.user?.email)
        phoneEditText?.setText(cache?.user?.phone)

        changeImageButton?.setOnClickListener {
            requestPermission()
        }

        updateButton?.setOnClickListener {


            // Closes the keyboard so the progress view and any error dialog stay visible.
            val imm  = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(signUpFormLinearLayout?.windowToken, 0);

            user?.email = emailEditText?.text?.toString()
            user?.firstName = (firstNameEditText?.text?.toString())
            user?.lastName = (lastNameEditText?.text?.toString())
            // Username joins first and last name with one space, so "Ama" and "Mensah" give "Ama
            // Mensah".
            user?.username = (firstNameEditText?.text?.toString() + " "  + lastNameEditText?.text?.toString())
            user?.phone = (phoneEditText?.text?.toString())

            Log.d(">>>>>",user?.toJSON())

            // The body is the edited user's JSON. Both ids come from the cache, not from the form.
            // Each callback below posts its work with runOnUiThread before it changes views.
            App.request.update(user?.toJSON(),cache?.user?.userId,cache?.user?.id, object : RequestListener {

                override fun onBefore() {
                    runOnUiThread(kotlinx.coroutines.experimental.Runnable {
                        signingIn(true)
                    })
                }

                override fun onResponse(response: MResponse?) {
                    runOnUiThread(kotlinx.coroutines.experimental.Runnable {
                        if (response != null) {
                            println(response)
                            signingIn(false)
                            // A body that is not JSON, such as an error page, is a failed update.
                            val json = try { JSONObject(response.body) } catch (e: JSONException) { JSONObject() }
                            val isSuccessResponse = json.has("email") && json.has("id")
                            if(isSuccessResponse) {
                                val customer = User.fromJSON(response.body)!!
                                // Keeps the cached ids on the stored profile whatever ids the
                                // reply carries, so later update and logout calls use the same
                                // pair.
                                customer.id = cache?.user?.id
                                customer.userId = cache?.user?.userId

                                // The server's copy replaces the cached profile, and the session
                                // stays marked as signed in.
                                cache?.storeUserProfile(customer)
                                cache?.userSignedIn(true)

                                signUpSuccessful()

                            } else {
                                Utils.createStandardOneButtonDialog(
                                        this@ProfileActivity,
                                        "Error Occurred",
                                        "User Update was unsuccessful. \nPlease check internet connection and try again","OKAY")

                            }
                        }
                    })
                }

                override fun onError(e: Exception?) {
                    runOnUiThread(kotlinx.coroutines.experimental.Runnable {
                        signingIn(false)
                        Utils.createStandardOneButtonDialog(
                                this@ProfileActivity,
                                "Error Occurred",
                                "User Update was unsuccessful. \nPlease check internet connection and try again","OKAY")
                    })
                }
            })

        }




    }

    /**
     * The result of super is ignored, and the method returns false for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)

        if(item?.itemId == android.R.id.home) {
            finish()
        } else if(item?.itemId == R.id.logout) {
            MaterialStyledDialog.Builder(this@ProfileActivity)
                    .setTitle("Log out?")
                    .setDescription("Are you sure you want to log out?")
                    .setStyle(Style.HEADER_WITH_ICON)
                    .withIconAnimation(true)
                    .withDialogAnimation(true)
                    .setPositiveText("YES")
                    .onPositive { dialog, _ ->

                        val isNravvaApp = getString(R.string.app_status).equals("1")

                        if(isNravvaApp) {
                            // The request is sent with the cached userId and id. The local
                            // sign-out waits in onResponse and does not run if onError is called.
                            App.request.logOut(cache?.user?.userId,cache?.user?.id, object: RequestListener {
                                override fun onBefore() {

                                     progressDialog = CustomProgressDialog(this@ProfileActivity)
                                     progressDialog?.show()
                                }

                                // Local sign-out, notification unsubscribe and the jump to login
                                // happen only here, after the server replies. onError hides the
                                // progress and tells the user.
                                override fun onResponse(response: MResponse?) {

                                    println("LOGOUT RESPONSE::::" + response?.body)

                                    runOnUiThread(kotlinx.coroutines.experimental.Runnable {
                                        val gpsServicesIntent = Intent(this@ProfileActivity, BackgroundService::class.java)
                                        gpsServicesIntent.putExtra("userId", cache?.user?.userId)
                                        // Stops tracking, stops push notifications, marks the
                                        // session signed out and clears the stored customer before
                                        // leaving for login.
                                        App.gpsService.stopTracking()
                                        OneSignal.setSubscription(false)
                                        cache?.userSignedIn(false)
                                        cache?.saveCustomer(null)
                                        dialog.dismiss()
                                        val intent = Intent(this@ProfileActivity, LoginActivity::class.java)
                                        intent.putExtra("status", true)
                                        // NEW_TASK together with CLEAR_TASK empties the back
                                        // stack, so Back from the login screen cannot return to
                                        // this profile.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        startActivity(intent)
                                        finish()
                                    })

                                }

                                override fun onError(e: Exception?) {
                                    e?.printStackTrace()
                                    runOnUiThread {
                                        progressDialog?.hide()
                                        Utils.createStandardOneButtonDialog(this@ProfileActivity, "Error Occurred",
                                                "Logging out was unsuccessful. \nPlease check internet connection and try again", "OKAY")
                                    }
                                }
                            })

                            // Runs as soon as the request is queued, so tracking stops without
                            // waiting for the server's reply.
                            val orderTrackingCheckServiceIntent = Intent(application, BackgroundService::class.java)
                            orderTrackingCheckServiceIntent.putExtra("userId", cache?.user?.userId)
                            App.gpsService.stopTracking()

                        } else {
                            // Device-only logout: it does the same local steps as the server
                            // path's onResponse, except stopping tracking, and needs no network.
                            OneSignal.setSubscription(false)
                            cache?.userSignedIn(false)
                            cache?.saveCustomer(null)
                            dialog.dismiss()
                            val intent = Intent(this@ProfileActivity, LoginActivity::class.java)
                            intent.putExtra("status", true)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(intent)
                            finish()
                        }
                    }
                    .setNegativeText("NO")
                    .onNegative{dialog, _ ->
                        dialog.dismiss()
                    }
                    .setIcon(R.drawable.ic_logout)
                    .show()

        }
        return false
    }

    /**
     * Toggles only the progress view; the form stays visible while the request runs.
     */
    internal fun signingIn(signIn: Boolean) {
        if (signIn) {
            if (progressLinearLayout != null) {
                progressLinearLayout!!.visibility = View.VISIBLE
            }
        } else {
            if (progressLinearLayout != null) {
                progressLinearLayout!!.visibility = View.GONE
            }
        }
    }

    /**
     * Hides the form and progress and greets the user by the first name currently in the field. It
     * is called from the UI thread, so the Handler posts to the main looper.
     */
    fun signUpSuccessful() {
        if (signUpFormLinearLayout != null) {
            signUpFormLinearLayout!!.visibility = View.GONE
        }
        if (progressLinearLayout != null) {
            progressLinearLayout!!.visibility = View.GONE
        }
        if (signUpSuccessTextView != null) {
            signUpSuccessTextView!!.visibility = View.VISIBLE
        }
        if (signUpSuccessTextView != null) {
            signUpSuccessTextView!!.text = Utils.fromHtml("Hello <font color = '#FAAB1A'><b>"
                    + firstNameEditText?.text.toString()
                    + "</b></font>, User profile updated successfully.")
        }

        // close the screen after a short delay
        val handler = Handler()
        // The activity closes 2000 ms after the greeting appears.
        handler.postDelayed({
            finish()
        }, 2000)
    }

    private fun requestPermission() {
        // On API 23 and above, the picker opens only from onRequestPermissionsResult once read
        // access is granted. Below 23, permissions are granted at install, so the picker opens at
        // once.
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions( arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_READ_PERMISSION)
        } else {
            openFilePicker()
        }
    }

    private fun openFilePicker()
    {
        // Below API 19, ACTION_GET_CONTENT is used. From 19 on, ACTION_OPEN_DOCUMENT with
        // CATEGORY_OPENABLE limits results to content the app can open as a stream.
        if (Build.VERSION.SDK_INT < 19) {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivityForResult(intent, REQUEST_GET_SINGLE_FILE)
        } else {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.type = "image/*"
            startActivityForResult(intent, REQUEST_GET_SINGLE_FILE)
        }
    }

    /**
     * A null data intent skips everything, including super. A result other than RESULT_OK also
     * returns without changing the picture.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null) {
            super.onActivityResult(requestCode, resultCode, data)
            if (resultCode != Activity.RESULT_OK) {
                return
            }

            try {
                // Picker results keep the content URI as given. Any other request code resolves a
                // MediaStore file path and turns it into a file URI.
                if (requestCode == REQUEST_GET_SINGLE_FILE) {
                    uri = data.data
                } else {
                    val path = getPathFromURI(data.data)
                    if (path != null) {
                        val f = File(path)
                        uri = Uri.fromFile(f)
                    }
                }

                // The chosen picture goes to both the pending user and the preview. It reaches the
                // server only on the next update.
                user?.profileImage = uri.toString()
                profileImageView?.loadImage(uri)

            } catch (e: Exception) {
                // Failures here, such as a null cursor from getPathFromURI, are logged and leave
                // the previous picture in place.
                Log.e("FileSelectorActivity", "File select error" + e.message)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if(requestCode == REQUEST_READ_PERMISSION) {
            // Opens the picker only if the first result is for READ_EXTERNAL_STORAGE and was
            // granted. A denial does nothing.
            if(grantResults.isNotEmpty() && permissions[0] == android.Manifest.permission.READ_EXTERNAL_STORAGE ){
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    openFilePicker()
                }
            }
        }
    }


    /**
     * Reads the MediaStore DATA column of the first row. If the cursor has no rows it returns
     * null, and a null cursor throws on the non-null assertion.
     */
    private fun getPathFromURI(uri: Uri): String? {
        var path: String? = null
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(uri, projection, null, null, null)
        if (cursor!!.moveToFirst()) {
            val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            path = cursor.getString(columnIndex)
        }
        cursor.close()
        return path
    }

    /**
     * Inflates the menu that holds the logout item handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.profile_menu, menu)
        return true
    }


    /**
     * Wraps the base context with Calligraphy so its font settings apply to this activity's views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }


}
