/*
 * Polls on the main thread: repeater runs the wrapped runnable and then posts itself again, so
 * each run starts 10 s after the previous one ended.
 */
package alverel.agyei.liz.meyadeliveryapp.utils

import android.os.Handler
import android.os.Looper

/**
 * Runs the runnable on the main looper now and then every 10 s until stopUpdates. May be built on
 * any thread.
 */
class UIUpdater(private val runnable: Runnable) {

    private val handler = Handler(Looper.getMainLooper())

    private val repeater = object : Runnable {
        override fun run() {
            runnable.run()
            handler.postDelayed(this, UPDATE_INTERVAL)
        }
    }

    fun startUpdates() {
        // Every call starts another chain of the same repeater; removeCallbacks in stopUpdates
        // removes every pending post of it at once.
        handler.post(repeater)
    }

    fun stopUpdates() {
        handler.removeCallbacks(repeater)
    }

    private companion object {
        const val UPDATE_INTERVAL = 10000L
    }
}
