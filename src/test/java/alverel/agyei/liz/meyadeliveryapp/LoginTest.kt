package alverel.agyei.liz.meyadeliveryapp

import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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
}
