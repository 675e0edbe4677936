/*
 * Shows a password-reset form with one email field and a button: a tap hides the soft keyboard,
 * shows the progress layout at once, and after a 3000 ms delay hides it again and shows a
 * one-button dialog saying a reset link was sent. signingIn switches the progress layout between
 * VISIBLE and GONE, and attachBaseContext wraps the context with Calligraphy so the inflated views
 * get its font handling.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import alverel.agyei.liz.meyadeliveryapp.model.User
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import alverel.agyei.liz.meyadeliveryapp.utils.Utils
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class PasswordFormActivity : AppCompatActivity() {

    var email: EditText? = null
    var changePasswordButton: Button? = null
    /**
     * Overlay shown while the reset request is pending; its visibility is only changed by
     * signingIn and signUpSuccessful.
     */
    private var progressLinearLayout: LinearLayout? = null

    var user: User? = null
    var cache: Cache? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cache = Cache.getInstance(this)
        setContentView(R.layout.password_form)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        user = User()
        progressLinearLayout = findViewById(R.id.progressLin)
        email = findViewById(R.id.ed_email)
        changePasswordButton = findViewById(R.id.changePasswordBtn)
        changePasswordButton?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(email?.windowToken, 0)
                    val handler = Handler()
                    // The Runnable is queued on the main thread's looper and runs 3000 ms later;
                    // each tap queues another one, so repeated taps give repeated dialogs.
                    handler.postDelayed(Runnable {
                        signingIn(false)
                        Utils.createStandardOneButtonDialog(this@PasswordFormActivity,
                                "Reset Link Sent",
                                "Check your email/mobile number to reset password",
                                "OKAY")
                    }, 3000)
                    // Runs before the delayed block, so the progress layout stays visible for the
                    // whole 3000 ms wait.
                    signingIn(true)
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)

        when (item?.itemId) {
            android.R.id.home -> finish()
        }
        // Returning true marks every menu item as handled here, whatever the superclass returned.
        return true
    }

    /**
     * true makes the progress layout visible, false sets it to GONE so it takes no space; nothing
     * happens if the layout was not found.
     */
    fun signingIn(signIn: Boolean) {
        if (signIn) {
            progressLinearLayout?.let {
                it.setVisibility(View.VISIBLE)
            }
        } else {
            progressLinearLayout?.let {
                it.setVisibility(View.GONE)
            }
        }
    }

    fun signUpSuccessful() {
        Toast.makeText(this, "Password Updated successfully", Toast.LENGTH_LONG).show()
        progressLinearLayout?.let {
            it.setVisibility(View.GONE)
        }
        finish()
    }

    /**
     * This runs before onCreate, so views inflated by setContentView already get the wrapped
     * context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }
}
