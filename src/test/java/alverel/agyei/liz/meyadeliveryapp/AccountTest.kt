/*
 * Robolectric tests of the account screens: splash routing, sign-up and its form checks, password
 * reset, profile update, logout and the profile picture. Each test starts from TestSupport.reset
 * and drives activities built with Robolectric.buildActivity. Results are read from started
 * intents, view state, the latest dialog and the Cache singleton. Delays on the main looper are
 * advanced with idle, while request replies, which arrive on OkHttp's thread, are awaited with
 * TestSupport.waitFor.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import alverel.agyei.liz.meyadeliveryapp.model.Customer
import alverel.agyei.liz.meyadeliveryapp.model.User
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.squareup.picasso.Picasso
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The sign-up EditText ids in entry order; signUp zips them with its values, so passing fewer
     * values leaves the trailing fields empty.
     */
    private val fields = listOf(R.id.fName, R.id.lName, R.id.email, R.id.phone, R.id.password, R.id.confirm_password)
    /**
     * A getter, so each read fetches the Cache for the current application instead of keeping one
     * from before reset.
     */
    private val cache get() = Cache.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Moves the paused main looper's clock forward by ms, running everything posted with a delay
     * up to then.
     */
    private fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun dialogTitle() = (ShadowDialog.getLatestDialog() as MaterialDialog).titleView.text.toString()

    private fun signUp(vararg values: String): SignUpActivity {
        val a = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        fields.zip(values).forEach { (id, v) -> a.findViewById<EditText>(id).setText(v) }
        a.findViewById<View>(R.id.btn_create_account).performClick()
        return a
    }

    private fun profile(): ProfileActivity {
        // Signs a customer account in before the profile screen is built, so the screen finds a
        // cached user.
        TestSupport.signIn("esi.customer@meyadelivery.example", "customer123")
        return Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
    }

    @Test
    fun launcherLeadsToSignUpOrLoginAndACachedCustomerToTheMap() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Nothing has started at 1000 ms, and by 1500 ms the splash has moved on, so its delay
        // lies between the two.
        idle(1000)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(500)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(SignUpOrLoginActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
        val choice = Robolectric.buildActivity(SignUpOrLoginActivity::class.java, next).setup().get()
        assertNull(shadowOf(choice).nextStartedActivity)
        // With a customer cached, a newly built chooser goes straight to MainActivity.
        cache.saveCustomer(Customer.fromJSON("{\"id\":\"c1\"}"))
        val skip = Robolectric.buildActivity(SignUpOrLoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(skip).nextStartedActivity.component?.className)
    }

    @Test
    fun signUpRegistersACustomerWhoCanThenSignIn() {
        val a = signUp("Abena", "Asante", "abena@meyadelivery.example", "0240000009", "secret1", "secret1")
        val done = a.findViewById<TextView>(R.id.activateTextView)
        // Registration answers asynchronously, so the test waits for the confirmation text instead
        // of advancing the clock.
        TestSupport.waitFor { done.visibility == View.VISIBLE }
        assertTrue(done.text.contains("Hello Abena"))
        assertTrue(cache.userSignedIn)
        // The move to login is posted at most 2000 ms after the confirmation appears.
        idle(2000)
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
        TestSupport.signIn("abena@meyadelivery.example", "secret1")
        assertNotNull(cache.customer.id)
    }

    @Test
    fun signUpFormFlagsTheFirstFailingFieldOnly() {
        // Each call builds a new activity, so errors never carry over; in every list only the
        // first failing field has an error set.
        fun errors(vararg v: String) = signUp(*v).let { a -> fields.map { a.findViewById<EditText>(it).error?.toString() } }
        assertEquals(listOf("Enter First Name", null, null, null, null, null), errors())
        // an empty phone is caught before a malformed email
        assertEquals(listOf(null, null, null, "Enter Phone Number", null, null), errors("A", "B", "a@"))
        // Once a phone is present, the email check is reached and "a@" fails it.
        assertEquals(listOf(null, null, "Enter valid email", null, null, null), errors("A", "B", "a@", "024"))
        assertEquals(listOf(null, null, null, null, null, "Passwords do not match"),
                errors("A", "B", "a@b.example", "024", "pw1", "pw2"))
    }

    @Test
    fun signUpWithATakenEmailShowsTheBackendsMessage() {
        signUp("Esi", "B", "esi.customer@meyadelivery.example", "024", "pw", "pw")
        TestSupport.waitFor { ShadowDialog.getLatestDialog() != null }
        // The content shown is the backend's message text, and the sign-in flag stays false after
        // the refused registration.
        assertEquals("Email already exists", (ShadowDialog.getLatestDialog() as MaterialDialog).contentView.text.toString())
        assertFalse(cache.userSignedIn)
    }

    @Test
    fun forgottenPasswordShowsTheResetDialogAfterTheWait() {
        val a = Robolectric.buildActivity(PasswordFormActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.ed_email).setText("esi.customer@meyadelivery.example")
        a.findViewById<View>(R.id.changePasswordBtn).performClick()
        val progress = a.findViewById<View>(R.id.progressLin)
        assertEquals(View.VISIBLE, progress.visibility)
        // 3000 ms covers the screen's wait before the reset dialog, and the progress view is
        // hidden by then.
        idle(3000)
        assertEquals(View.GONE, progress.visibility)
        assertEquals("Reset Link Sent", dialogTitle())
    }

    @Test
    fun profileUpdateIsSavedByTheBackendAndCached() {
        val a = profile()
        val first = a.findViewById<EditText>(R.id.fName)
        assertEquals("Esi", first.text.toString())
        val token = cache.user.id
        first.setText("Efua")
        a.findViewById<View>(R.id.btn_create_account).performClick()
        TestSupport.waitFor { a.findViewById<View>(R.id.activateTextView).visibility == View.VISIBLE }
        // The cached name is rebuilt from the new first name and the unchanged last name. The id
        // is kept, so the update does not replace the signed-in user's id.
        assertEquals("Efua Boateng", cache.user.username)
        assertEquals(token, cache.user.id)
        idle(2000)
        assertTrue(a.isFinishing)
    }

    @Test
    fun profileUpdateRefusedByTheBackendKeepsTheCachedProfile() {
        val a = profile()
        a.findViewById<EditText>(R.id.email).setText("kofi.driver@meyadelivery.example")
        a.findViewById<View>(R.id.btn_create_account).performClick()
        TestSupport.waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals("Error Occurred", dialogTitle())
        // An email that belongs to another account is refused, and the cached email keeps its old
        // value.
        assertEquals("esi.customer@meyadelivery.example", cache.user.email)
    }

    @Test
    fun logoutFromTheMenuClearsTheSignInAndOpensLogin() {
        val a = profile()
        shadowOf(a).clickMenuItem(R.id.logout)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // The positive button clicked above confirms the logout; only after that is login started.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The login intent carries status true, and both the sign-in flag and the cached customer
        // are cleared.
        assertTrue(next.getBooleanExtra("status", false))
        assertFalse(cache.userSignedIn)
        assertNull(cache.customer)
        assertTrue(a.isFinishing)
    }

    // The profile picture asked for is the cached user's, not an empty Uri
    @Test
    fun profileLoadsTheCachedPicture() {
        val seen = mutableListOf<Uri?>()
        // Picasso keeps its shared instance in the private static field singleton. The test swaps
        // a recording instance in by reflection and puts the old one back in finally.
        val field = Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }
        val old = field.get(null)
        // The request transformer sees every load request; it records the Uri and returns the
        // request unchanged.
        val recording = Picasso.Builder(RuntimeEnvironment.getApplication()).requestTransformer { seen.add(it.uri); it }.build()
        field.set(null, recording)
        try {
            cache.storeUserProfile(User.fromJSON("{\"firstName\":\"Esi\",\"profileImage\":\"file:///sdcard/esi.png\"}"))
            Robolectric.buildActivity(ProfileActivity::class.java).setup()
            // Runs everything already posted to the main looper, including work queued while the
            // activity was set up, before the recorded Uris are checked.
            shadowOf(getMainLooper()).idle()
            assertEquals(listOf(Uri.parse("file:///sdcard/esi.png")), seen)
        } finally {
            field.set(null, old)
            recording.shutdown()
        }
    }
}
