/*
 * Signs in through LoginActivity under Robolectric against the replacement backend and checks both
 * outcomes. Good customer credentials must start MainActivity and leave the cache holding customer
 * c1 and user u3. A wrong password must reveal the invalid-credentials view, start no activity and
 * keep the cache signed out.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.view.View
import android.widget.Button
import android.widget.EditText
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun customerSignsInAndReachesTheMap() {
        val next = TestSupport.signIn("esi.customer@meyadelivery.example", "customer123")
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val cache = Cache.getInstance(RuntimeEnvironment.getApplication())
        assertEquals("c1", cache.customer.id)
        assertEquals("u3", cache.user.userId)
        assertEquals("Esi", cache.user.firstName)
    }

    @Test
    fun wrongPasswordShowsTheInvalidCredentialsMessage() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email).setText("esi.customer@meyadelivery.example")
        login.findViewById<EditText>(R.id.password).setText("wrong")
        login.findViewById<Button>(R.id.btn_login).performClick()
        val message = login.findViewById<View>(R.id.invalidCredentialsTextView)
        // The error view turns visible only after the backend's reply has been handled, so the
        // main looper is run until it shows, and only then are the other checks made.
        TestSupport.waitFor { message.visibility == View.VISIBLE }
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(Cache.getInstance(login).userSignedIn)
    }
}
