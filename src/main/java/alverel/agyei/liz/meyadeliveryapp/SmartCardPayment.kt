/*
 * Collects card payment details for a trip through a Braintree CardForm. onCreate inflates the
 * layout, shows the action bar's up arrow, marks every card, holder, postal and mobile field as
 * required, and wires the pay button. onOptionsItemSelected closes the screen when that up arrow
 * is tapped.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.Button

import com.braintreepayments.cardform.view.CardForm

import alverel.agyei.liz.meyadeliveryapp.model.Delivery
import alverel.agyei.liz.meyadeliveryapp.model.Driver

class SmartCardPayment : AppCompatActivity() {
    var buttonPay: Button? = null
    var driver:Driver? = null
    var delivery:Delivery? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.smartcardpayment)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        buttonPay = findViewById<Button>(R.id.payBtn)
        val cardForm = findViewById(R.id.card_form) as CardForm
        // setup(this) comes last, after the required-field flags, so the form is built with them
        // applied.
        cardForm.cardRequired(true)
                .expirationRequired(true)
                .cvvRequired(true)
                .cardholderName(CardForm.FIELD_REQUIRED)
                .postalCodeRequired(true)
                .mobileNumberRequired(true)
                .mobileNumberExplanation("SMS is required on this number")
                .actionLabel("Pay for Trip")
                .setup(this)


        buttonPay?.setOnClickListener(View.OnClickListener {

            // finish() only schedules the activity to close, so the field reads below still run on
            // the same click.
            finish()
            val cardNumber = cardForm.getCardNumber()
            val expiryMonth = cardForm.getExpirationMonth()
            val expiryYear = cardForm.getExpirationYear()
            val cardCVV = cardForm.getCvv()
            val cardHolderName = cardForm.getCardholderName()
            val postalCode = cardForm.getPostalCode()
            val countryCode = cardForm.getCountryCode()
            val mobileNumber = cardForm.getMobileNumber()

        })


    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Returning true marks every item as handled here, whatever the superclass returned.
        super.onOptionsItemSelected(item)

        if(item != null){
            if(item.itemId == android.R.id.home){
                finish()
            }
        }

        return true
    }
}
