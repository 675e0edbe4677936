package alverel.agyei.liz.meyadeliveryapp

import android.content.pm.ProviderInfo
import backend.ReplacementServer
import com.squareup.picasso.PicassoProvider

/**
 * The application Robolectric runs in place of App: the replacement backend starts before any HTTPS
 * use, and Picasso's provider is attached as a device would from the manifest.
 */
class TestApp : App() {
    override fun onCreate() {
        ReplacementServer.start()
        val info = ProviderInfo()
        info.authority = "$packageName.com.squareup.picasso"
        PicassoProvider().attachInfo(this, info)
        super.onCreate()
    }
}
