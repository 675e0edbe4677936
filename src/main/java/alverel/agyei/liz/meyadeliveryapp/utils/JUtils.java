/*
 * Builds dialog views in code and keeps a Bundle as JSON text in SharedPreferences. Every public
 * dialog builder goes through fill, which requests a window without a title and makes the dialog
 * non-cancelable. It then stacks an optional Glide-loaded image, a bold title, the message and a
 * right-aligned row of buttons that addButton creates. The request and price builders return the
 * dialog for the caller to show, while the GIF builder shows it itself and wraps its listeners so
 * the dialog closes first. savePreferencesBundle writes type-prefixed JSON keys that
 * loadPreferencesBundle parses back into typed extras.
 */
package alverel.agyei.liz.meyadeliveryapp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Dialogs built in code, and a Bundle kept in SharedPreferences.
 */
public class JUtils {

    /**
     * A request dialog (ACCEPT / DECLINE). The listeners dismiss it themselves. Not shown yet.
     */
    public static Dialog createNGIFDialog(Context context, String title, String message,
                                          View.OnClickListener positive, View.OnClickListener negative) {
        // Image resource 0 is fill's no-image marker, so this dialog has only text and two
        // buttons. Because fill also turns off cancelling, the listeners are the only way out and
        // must call dismiss themselves.
        return fill(new Dialog(context), title, message, 0, "ACCEPT", positive, "DECLINE", negative);
    }

    /**
     * Like the five-argument form, with an HTML message, the positive button's text and an image.
     */
    public static Dialog createNGIFDialog(Context context, String title, String htmlMessage, String positiveText,
                                          int imageRes, View.OnClickListener positive, View.OnClickListener negative) {
        // Utils.fromHtml turns the markup into a Spanned, which fill takes as a CharSequence; the
        // negative label is always CANCEL here.
        return fill(new Dialog(context), title, Utils.Companion.fromHtml(htmlMessage), imageRes,
                positiveText, positive, "CANCEL", negative);
    }

    /**
     * Shows a dialog with a GIF; either button closes it, then calls its listener.
     */
    public static void createGIFDialog(Context context, String title, String message, String positiveText, int gifRes,
                                       FancyGifDialogListener positive, FancyGifDialogListener negative) {
        // The dialog is created before fill so the lambdas below can capture it and dismiss it
        // before handing over to the listener.
        Dialog dialog = new Dialog(context);
        fill(dialog, title, message, gifRes,
                positiveText, view -> { dialog.dismiss(); positive.OnClick(); },
                "CANCEL", view -> { dialog.dismiss(); negative.OnClick(); });
        dialog.show();
    }

    /**
     * The trip price; OK closes the dialog and the activity. Not shown yet.
     */
    public static Dialog createPriceDialog(Activity activity, String price, boolean cancelable) {
        Dialog dialog = new Dialog(activity);
        // A null negative text makes fill add only the OK button; with price "25.00" the message
        // reads "GHS 25.00".
        fill(dialog, "DELIVERY COST", "GHS " + price, 0,
                "OK", view -> { dialog.dismiss(); activity.finish(); }, null, null);
        // This runs after fill and so overrides fill's setCancelable(false); with true, the back
        // key closes the dialog without finishing the activity.
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * Gives the dialog its view: image (if any), title, message, then the buttons. A null
     * negativeText leaves one button.
     */
    private static Dialog fill(Dialog dialog, String title, CharSequence message, int imageRes,
                               String positiveText, View.OnClickListener positive,
                               String negativeText, View.OnClickListener negative) {
        Context context = dialog.getContext();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only a button answers the dialog.
        dialog.setCancelable(false);
        // 16 dp in pixels: at density 2.0 this gives 32 px, used for the outer padding and the
        // gaps above and below the message.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        // Resource id 0 is never a real resource, which is why it can mean "no image"; Glide puts
        // static images and GIFs alike into the ImageView.
        if (imageRes != 0) {
            ImageView image = new ImageView(context);
            image.setAdjustViewBounds(true);
            layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Glide.with(context).load(imageRes).into(image);
        }
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(titleView);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setPadding(0, padding, 0, padding);
        layout.addView(messageView);
        LinearLayout buttons = new LinearLayout(context);
        // END gravity pushes the row to the trailing edge; the negative button is added first, so
        // the positive one is always last.
        buttons.setGravity(Gravity.END);
        if (negativeText != null) {
            addButton(buttons, negativeText, negative);
        }
        addButton(buttons, positiveText, positive);
        layout.addView(buttons);
        dialog.setContentView(layout);
        return dialog;
    }

    private static void addButton(LinearLayout buttons, String text, View.OnClickListener listener) {
        Button button = new Button(buttons.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        buttons.addView(button);
    }

    /**
     * Replaces the bundle stored under key. String, boolean, int and long extras are kept; other
     * types (such as Serializable models) are left out.
     */
    public static void savePreferencesBundle(SharedPreferences.Editor editor, String key, Bundle bundle) {
        // Each kept extra becomes a JSON entry keyed by a type letter, a colon and the extra's
        // name: an int extra "count" with value 3 is stored as "i:count": 3.
        JSONObject json = new JSONObject();
        try {
            for (String name : bundle.keySet()) {
                Object value = bundle.get(name);
                // The type letter before the name lets the load put each value back with its type.
                String type = value instanceof String ? "s" : value instanceof Boolean ? "b"
                        : value instanceof Integer ? "i" : value instanceof Long ? "l" : null;
                if (type != null) {
                    json.put(type + ":" + name, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This is reached even if the loop stops on an exception, so the entries put before it are
        // still saved. commit writes synchronously and replaces any earlier value under key.
        editor.putString(key, json.toString()).commit();
    }

    /**
     * The bundle stored under key; empty when none is.
     */
    public static Bundle loadPreferencesBundle(SharedPreferences preferences, String key) {
        Bundle bundle = new Bundle();
        try {
            // A missing key reads as "{}", so the loop does nothing and an empty bundle comes
            // back. Text that is not JSON also lands in the catch and returns an empty bundle.
            JSONObject json = new JSONObject(preferences.getString(key, "{}"));
            for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                String typedName = names.next();
                // substring(2) drops the letter and colon, so "b:paid" restores extra "paid". Any
                // letter other than s, b or i falls to the long branch, which is where save's "l"
                // entries land.
                String name = typedName.substring(2);
                switch (typedName.charAt(0)) {
                    case 's': bundle.putString(name, json.getString(typedName)); break;
                    case 'b': bundle.putBoolean(name, json.getBoolean(typedName)); break;
                    case 'i': bundle.putInt(name, json.getInt(typedName)); break;
                    default: bundle.putLong(name, json.getLong(typedName)); break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }
}
