/*
 * Shows a static FAQ screen. onCreate inflates the faq layout, turns on the action-bar up arrow
 * and fills the faqtxt TextView with question-and-answer markup rendered by Html.fromHtml,
 * choosing the fromHtml overload by API level. Tapping the up arrow reaches onOptionsItemSelected,
 * which finishes the activity. attachBaseContext runs before onCreate, so the Calligraphy wrapper
 * is in place before the layout is inflated.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.view.MenuItem
import android.widget.TextView

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class FaqActivity : AppCompatActivity()
{
    /**
     * Nullable because it is only set in onCreate after setContentView. Later calls use the
     * safe-call operator, so a layout without faqtxt leaves the screen blank instead of crashing.
     */
    var faqTxt : TextView? = null;

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);

        // Shows the up arrow, whose tap arrives in onOptionsItemSelected as android.R.id.home.
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        faqTxt = findViewById(R.id.faqtxt) as TextView?;

        // The two-argument fromHtml exists only from API 24 (N), and the one-argument form is
        // deprecated there. Devices below 24 take the else branch.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // FROM_HTML_MODE_LEGACY separates block-level elements with two newlines, matching the
            // older one-argument behaviour. The explicit br tags between items add further blank
            // lines on top of that.
            faqTxt?.setText(Html.fromHtml("<ul><li> <b>How do I pay:</b> <br /> <br />You can pay by cash to the rider or send mobile money to his number upon delivery</li>" +
                "<br /><br /><br /><li> <b>How do I know my package is delivered?</b> <br /> <br />You will receive an Sms message when delivery is done.</li><br /><br /><br />" +
                "<li> <b>Can I call the rider?</b><br /> <br />Rider information and contact will be made available once he accepts the trip to delivery your item.</li>" +
                "<br /><br /><br /><li> <b>How do I know the state of my delivery</b><br /> <br />Our live map makes it easy to track and know where the rider is with your package.</li>" +
                "<br /><br /><br /><li> <b>How do I request for a pick up?</b><br /> <br />Tap <b>\"Request Delivery\"</b> Button and fill the form with the needed information for our system to search and assign the nearest rider.</li>" +
                "<br /><br /><br /><li> <b>What will the recipient phone number be used for?</b><br /> <br />The recipient number is to help the rider call the recipient to get easy direction to deliver package</li>" +
                "<br /><br /><br /><li> <b>Can I request a particular rider?</b><br /> <br />Our system does not match you with a specific rider. Our system alerts nearby riders and the one that accepts the order comes to your pickup location</li>" +
                "<br /><br /><br /><li> <b>I got a text saying someone has sent me a package.</b><br /> <br />Once the package is picked up by the rider from pickup location and starts the delivery process, we alert recipient to be on stand by for the package.</li>" +
                "<br /><br /><br /></ul>", Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            // Uses the same markup as the API 24+ branch, so an edit to the FAQ text must be made
            // in both strings.
            faqTxt?.setText(Html.fromHtml("<ul><li> <b>How do I pay:</b> <br /> <br />You can pay by cash to the rider or send mobile money to his number upon delivery</li>" +
                "<br /><br /><br /><li> <b>How do I know my package is delivered?</b> <br /> <br />You will receive an Sms message when delivery is done.</li><br /><br /><br />" +
                "<li> <b>Can I call the rider?</b><br /> <br />Rider information and contact will be made available once he accepts the trip to delivery your item.</li>" +
                "<br /><br /><br /><li> <b>How do I know the state of my delivery</b><br /> <br />Our live map makes it easy to track and know where the rider is with your package.</li>" +
                "<br /><br /><br /><li> <b>How do I request for a pick up?</b><br /> <br />Tap <b>\"Request Delivery\"</b> Button and fill the form with the needed information for our system to search and assign the nearest rider.</li>" +
                "<br /><br /><br /><li> <b>What will the recipient phone number be used for?</b><br /> <br />The recipient number is to help the rider call the recipient to get easy direction to deliver package</li>" +
                "<br /><br /><br /><li> <b>Can I request a particular rider?</b><br /> <br />Our system does not match you with a specific rider. Our system alerts nearby riders and the one that accepts the order comes to your pickup location</li>" +
                "<br /><br /><br /><li> <b>I got a text saying someone has sent me a package.</b><br /> <br />Once the package is picked up by the rider from pickup location and starts the delivery process, we alert recipient to be on stand by for the package.</li>" +
                "<br /><br /><br /></ul>"));
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean
    {
        // The superclass result is discarded, so any handling it reports does not change what this
        // method returns.
        super.onOptionsItemSelected(item)

        // Only the home (up) item has its own action here. Other ids fall through with nothing
        // done.
        if(item?.itemId == android.R.id.home)
        {
            finish();
        }
        // Returns true for every item, so each selection counts as consumed by this activity.
        return true;
    }

    /**
     * Wraps the incoming context so views inflated through it pick up Calligraphy's font handling.
     */
    override fun attachBaseContext(newBase: Context)
    {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
