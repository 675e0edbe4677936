package alverel.agyei.liz.meyadeliveryapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity

/**
 * Shows the splash layout, then hands over to SignUpOrLoginActivity.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.splash)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        if ("com.example.meyadeliveryapp".contains("driver")){
            val intent = Intent()
            intent.setClass(this@SplashActivity, SignUpOrLoginActivity::class.java)
            startActivity(intent)
            finish()
        }else {
            // The Handler is bound to the main looper, since onCreate runs there. Hands over after
            // 1500 ms, unless Back has already closed the splash. finish() keeps Back from
            // returning to the splash.
            val handler = Handler()
            handler.postDelayed(Runnable {
                if (isFinishing) return@Runnable
                val i = Intent()
                i.setClass(this@SplashActivity, SignUpOrLoginActivity::class.java)
                startActivity(i)
                finish()
            }, 1500)



        }
    }
}
