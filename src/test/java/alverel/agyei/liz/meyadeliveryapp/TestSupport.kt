/*
 * reset() runs from every test class's @Before. waitFor() covers each wait on an asynchronous
 * result, and signIn() uses it until LoginActivity starts its next screen.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import alverel.agyei.liz.meyadeliveryapp.services.MyNotificationExtenderService
import backend.ReplacementServer
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Shared steps of the tests: a clean start, waiting for replies, and signing in through LoginActivity.
 */
object TestSupport {
    /**
     * Every read calls ReplacementServer.start(), and the server it returns is the one that
     * reset() and the tests use.
     */
    val server: ReplacementServer get() = ReplacementServer.start()

    /** Every test starts from the backend's first data, an empty Firebase tree and no screen shown. */
    fun reset() {
        server.reset()
        // Removing the root also drops every value listener left registered by an earlier test's
        // screens.
        FirebaseDatabase.getInstance().reference.removeValue()
        // Written with a null target because the field is static.
        MainActivity::class.java.getDeclaredField("isScreenVisible").apply { isAccessible = true }.setBoolean(null, false)
        MainActivity.mUIUpdater?.stopUpdates()
        MainActivity.mUIUpdater = null
        MyNotificationExtenderService.isAccepted = false
    }

    /** Runs the main looper until the condition holds: replies arrive on OkHttp's threads. */
    fun waitFor(condition: () -> Boolean) {
        // The limit is 20 seconds of wall-clock time. A condition that is already true returns
        // before any idle, and one that never holds ends in an AssertionError.
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }

    /** Signs in on the login screen; returns the intent it starts (MainActivity) once the account is cached. */
    fun signIn(email: String, password: String): Intent {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.btn_login).performClick()
        var next: Intent? = null
        waitFor {
            // nextStartedActivity hands out each started intent only once, so it is read inside
            // the wait and kept for the return.
            next = shadowOf(login).nextStartedActivity
            next != null
        }
        return next!!
    }
}
