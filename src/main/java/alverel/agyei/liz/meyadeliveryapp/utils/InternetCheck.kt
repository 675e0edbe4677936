/*
 * Tests connectivity off the main thread. Creating an instance starts the task, doInBackground
 * tries a TCP connect with a 1500 ms timeout, and onPostExecute passes the result to the Consumer.
 */
package alverel.agyei.liz.meyadeliveryapp.utils

import android.os.AsyncTask

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress

class InternetCheck(private val mConsumer: Consumer) : AsyncTask<Void, Void, Boolean?>() {
    // Connectivity is assumed when a public DNS server accepts a TCP connection
    override fun doInBackground(vararg voids: Void?): Boolean {
        try {
            val sock = Socket()
            val socketAddress: SocketAddress = InetSocketAddress(System.getProperty("internet.check.host", "8.8.8.8"), Integer.getInteger("internet.check.port", 53))
            sock.connect(socketAddress, 1500)
            sock.close()
            return true
        } catch (e: IOException) {
        }
        return false
    }

    override fun onPostExecute(internet: Boolean?) {
        mConsumer.accept(internet)
    }

    /**
     * Because init calls execute(), each instance runs once and must be constructed on the main
     * thread, as AsyncTask requires.
     */
    init {
        execute()
    }

    fun interface Consumer {
        fun accept(internet: Boolean?)
    }
}
