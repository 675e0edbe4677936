/*
 * Lets the user write a report about a driver, or about a customer in builds whose application ID
 * contains "driver", and hands it to an email app. onCreate reads an optional "id" extra, sets the
 * title and button text, and wires the button to check two text fields, showing an error under the
 * first empty one. When both are filled it builds an ACTION_SEND intent whose subject carries the
 * report kind and the id. The chooser starts with request code 4, and onActivityResult finishes
 * the screen when that code comes back.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import alverel.agyei.liz.meyadeliveryapp.utils.Cache

class ReportDriverActivity() : AppCompatActivity() {

    var tilIssue: TextInputLayout? = null
    var tilDescription: TextInputLayout? = null
    var edIssue: EditText? = null
    var edDescription: EditText? = null
    var btnReport: Button? = null
    /**
     * Stays empty when the launching intent has no "id" extra, giving a subject such as "Report
     * Driver #".
     */
    var id: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.reportdriver)
        Cache.getInstance(this).saveUserStatus(Intent())
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val intent = getIntent()
        // Comparing with true treats a null intent the same as a missing extra, so the assignment
        // is skipped in both cases.
        if (intent?.hasExtra("id") == true) {
            id = getIntent()?.getStringExtra("id")?.toString()!!
        }

        edDescription = findViewById(R.id.ed_description)
        edIssue = findViewById(R.id.ed_issue)
        tilDescription = findViewById(R.id.til_description)
        tilIssue = findViewById(R.id.til_issue)
        btnReport = findViewById(R.id.reportButton)

        // Prefix of the email subject; the driver-build branch below replaces it along with the
        // title and button text.
        var reportString = "Report Driver"
        // The driver build reports customers instead
        if (BuildConfig.APPLICATION_ID.contains("driver")){
            supportActionBar?.setTitle("Report Customer")
            btnReport?.let {
                it.setText("REPORT CUSTOMER")
            }
            reportString = "Report Customer"
        }

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(tilDescription?.windowToken, 0)

        btnReport?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Errors from an earlier tap are cleared first, so only the current check's
                    // message shows.
                    tilIssue?.let {
                        it.setErrorEnabled(false)
                    }
                    tilDescription?.let {
                        it.setErrorEnabled(false)
                    }
                    val issue: String = edDescription?.text.toString().trim()
                    // The edDescription text is checked first; if it is empty, tilDescription
                    // shows its error and edIssue is not checked at all on this tap.
                    if (issue.isEmpty()) {
                        tilDescription?.let {
                            it.setError("Enter Issue")
                        }
                    } else {
                        val description: String = edIssue?.text.toString().trim()
                        if (description.isEmpty()) {
                            tilIssue?.let {
                                it.setError("Enter Description")
                            }
                        } else {
                            val TO = arrayOf("report@mail.example")
                            // Both fields passed the checks above, so these texts are non-blank;
                            // the body is the edIssue text, a blank line, then the edDescription
                            // text. For an id of 42 the subject reads "Report Driver #42".
                            val subject: String = edIssue?.let{ it.text.toString()}.toString()
                            val msg: String = edDescription?.let{ it.text.toString()}.toString()
                            val emailIntent = Intent(Intent.ACTION_SEND)
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO)
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "$reportString #$id")
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "$subject\n\n$msg")
                            // The message/rfc822 type asks the chooser for apps that handle email
                            // messages.
                            emailIntent.setType("message/rfc822")
                            // Request code 4 is the value onActivityResult matches to close this
                            // screen.
                            startActivityForResult(
                                    Intent.createChooser(emailIntent, "Choose an email client"),
                                    4)
                        }
                    }
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)
        when (item?.itemId) {
            android.R.id.home -> finish()
        }
        // Returning false reports the item as unhandled, even after home has finished the
        // activity.
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked, so a returned request 4 finishes the activity whether
        // the email was sent or the chooser was cancelled.
        when (requestCode) {
            4 -> finish()
        }
    }
}
