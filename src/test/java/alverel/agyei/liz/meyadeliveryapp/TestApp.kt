/*
 * Runs each test's application setup ahead of App.onCreate. App.onCreate is called last, so App
 * starts with the server running, no cache left from an earlier application and Picasso already
 * attached.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.content.pm.ProviderInfo
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import backend.ReplacementServer
import com.squareup.picasso.PicassoProvider

/**
 * The application Robolectric runs in place of App: the replacement backend starts before any HTTPS
 * use, the cache starts empty, and Picasso's provider is attached as a device would from the manifest.
 */
class TestApp : App() {
    override fun onCreate() {
        ReplacementServer.start()
        // A new application each test: its cache starts empty (Cache keeps the first context it gets).
        val cache = Cache::class.java.getDeclaredField("mDSSCache")
        cache.isAccessible = true
        // Written with a null target because mDSSCache is static.
        cache.set(null, null)
        val info = ProviderInfo()
        info.authority = "$packageName.com.squareup.picasso"
        PicassoProvider().attachInfo(this, info)
        super.onCreate()
    }
}
