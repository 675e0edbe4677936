/*
 * Entry screen for choosing between signing in and registering. onCreate loads the shared Cache
 * and sends a user whose cached customer has an id on to MainActivity. Otherwise it wires the two
 * layout buttons to open LoginActivity or SignUpActivity.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button

import alverel.agyei.liz.meyadeliveryapp.utils.Cache

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class SignUpOrLoginActivity : AppCompatActivity() {
    var signUpButton: Button? = null
    var loginButton: Button? = null
    var cache: Cache? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        cache = Cache.getInstance(this)

        // A customer already stored in the cache skips straight to the main screen
        val custID = cache?.customer?.id
        if (custID != null) {
            val intent: Intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        setContentView(R.layout.signup_login)
        signUpButton = findViewById(R.id.btn_sign_up) as Button?
        loginButton = findViewById(R.id.btn_login) as Button?

        loginButton?.setOnClickListener {
            // it is the clicked view, so its context is this activity; this screen stays on the
            // back stack beneath the login screen.
            startActivity(Intent(it.context, LoginActivity::class.java))
        }

        signUpButton?.setOnClickListener {
            startActivity(Intent(it.context, SignUpActivity::class.java))
        }
    }

    /**
     * Wrapping the base context lets Calligraphy substitute fonts when the layout is inflated.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }
}
