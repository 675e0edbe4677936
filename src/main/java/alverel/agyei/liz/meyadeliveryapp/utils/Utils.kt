/*
 * Shared helpers in a companion object, so Java calls them as Utils.Companion. They loop an alert
 * sound held in App.mediaPlayer, and playBeep always releases the old player first through
 * stopBeep. They post short-lived notifications on a single high-importance channel and show
 * one-button MaterialDialogs. They also end the session and open login, and they do small
 * conversions for vector bitmaps, email checks and HTML text.
 */
package alverel.agyei.liz.meyadeliveryapp.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.app.NotificationCompat
import android.support.v7.content.res.AppCompatResources
import android.text.Html
import android.text.Spanned
import android.util.Patterns

import com.afollestad.materialdialogs.MaterialDialog

import alverel.agyei.liz.meyadeliveryapp.App
import alverel.agyei.liz.meyadeliveryapp.LoginActivity
import alverel.agyei.liz.meyadeliveryapp.R
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse

class Utils {
    companion object {

        /**
         * Shared by every notification posted here. Creating a channel that already exists does
         * not change its importance, so calling it on every post is harmless.
         */
        private const val CHANNEL_ID = "delivery_requests"

        /**
         * A request notification is withdrawn after this long, like the request itself.
         */
        private const val NOTIFICATION_LIFETIME = 10000L

        /**
         * Releases the beep player, if any. Failures are only printed.
         */
        fun stopBeep() {
            try {
                App.mediaPlayer?.release()
                App.mediaPlayer = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Loops the device's default notification sound in App.mediaPlayer until stopBeep.
         * Failures are only printed.
         */
        fun playBeep(context: Context) {
            // Releasing first means a second call restarts the sound, instead of leaving an
            // earlier looping player with no reference to it.
            stopBeep()
            try {
                App.mediaPlayer = MediaPlayer()
                App.mediaPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                App.mediaPlayer.isLooping = true
                App.mediaPlayer.setOnPreparedListener(StartOnPreparedListener)
                // prepareAsync returns at once; the player is ready only when
                // StartOnPreparedListener is called back.
                App.mediaPlayer.prepareAsync()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Posts a notification whose tap sends the intent: as a broadcast when it names a
         * BroadcastReceiver, otherwise as an activity start. It is withdrawn after 10 s.
         */
        fun getNotification(context: Context?, title: String, text: String, intent: Intent): Notification? {
            // With a null context, nothing is created or posted and the caller gets null.
            val ctx = context ?: return null
            val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(
                        NotificationChannel(CHANNEL_ID, "Delivery requests", NotificationManager.IMPORTANCE_HIGH))
            }
            // The low 32 bits of the current millisecond time, so calls in different milliseconds
            // get different ids. The value serves as both the notification id and the
            // PendingIntent request code, so one notification's tap intent does not overwrite
            // another's.
            val notificationId = System.currentTimeMillis().toInt()
            // FLAG_UPDATE_CURRENT refreshes extras on a matching PendingIntent; FLAG_IMMUTABLE
            // keeps the receiving side from filling in the intent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // Loads the target class by name to test its type; an intent with no explicit
            // component counts as an activity start.
            val toReceiver = intent.component?.let {
                BroadcastReceiver::class.java.isAssignableFrom(Class.forName(it.className))
            } == true
            val pendingIntent = if (toReceiver)
                PendingIntent.getBroadcast(ctx, notificationId, intent, flags)
            else
                PendingIntent.getActivity(ctx, notificationId, intent, flags)
            val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build()
            notificationManager.notify(notificationId, notification)
            // After NOTIFICATION_LIFETIME, on the main looper, NotificationCanceler gets the
            // manager and this id; setAutoCancel also removes the notification when it is tapped.
            Handler(Looper.getMainLooper()).postDelayed(NotificationCanceler(notificationManager, notificationId), NOTIFICATION_LIFETIME)
            return notification
        }

        /**
         * Shows a message with one button that closes it.
         */
        fun createStandardOneButtonDialog(context: Context, title: String, message: String, button: String): MaterialDialog {
            // show() is called here, so the returned dialog is already on screen.
            return MaterialDialog.Builder(context)
                    .title(title)
                    .content(message)
                    .positiveText(button)
                    .onPositive(DismissDialogCallback)
                    .show()
        }

        /**
         * Called when the server answered with an error: ends the local session and opens the
         * login screen in a new task.
         */
        fun logout(context: Context, response: MResponse?) {
            println("Logging out after: " + response?.body)
            val cache = Cache.getInstance(context)
            // The cache is cleared before startActivity, so the new task starts with the sign-in
            // flag already false.
            cache.userSignedIn(false)
            cache.storeUserProfile(null)
            val intent = Intent(context, LoginActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes every activity of the existing task, so
            // back from login cannot return to a signed-in screen. NEW_TASK also lets a
            // non-activity context start it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Draws a (vector) drawable resource into a bitmap of its intrinsic size.
         */
        fun getBitmapFromVectorDrawable(context: Context, drawableId: Int): Bitmap {
            val drawable = AppCompatResources.getDrawable(context, drawableId)!!
            // Intrinsic size is in pixels; a drawable without one reports -1, and createBitmap
            // throws for sizes below 1.
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

        fun isValidEmail(email: String?): Boolean {
            return !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        @Suppress("DEPRECATION")
        fun fromHtml(html: String): Spanned {
            // FROM_HTML_MODE_LEGACY gives the same block spacing as the single-argument form used
            // below API 24.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            else
                Html.fromHtml(html)
        }
    }
}
