/*
 * Builds request URLs by putting the base URL in front of a Route template. The base URL is read
 * once, in the constructor, from the string resource that the Environment selects. The varargs
 * overload also fills the template's placeholders.
 */
package alverel.agyei.liz.meyadeliveryapp.utils.Requests;

import android.content.Context;
import android.net.Uri;

import alverel.agyei.liz.meyadeliveryapp.R;

/**
 * Builds full URLs: the environment's base URL (string resource base_url_production or
 * base_url_sandbox) followed by a Route template.
 */
public class Endpoint {

    private final String mBaseUrl;

    public Endpoint(Environment environment, Context context) {
        mBaseUrl = context.getString(environment == Environment.SANDBOX
                ? R.string.base_url_sandbox : R.string.base_url_production);
    }

    /**
     * The template is left unformatted; the caller fills its placeholders.
     */
    public String getRoute(Route route) {
        return mBaseUrl + route.getRoute();
    }

    /**
     * Fills the template's placeholders in order, each value URL-encoded (a JSON location holds
     * braces and quotes); arguments beyond them are ignored.
     */
    public String getRoute(Route route, String... args) {
        Object[] encoded = new Object[args.length];
        for (int i = 0; i < args.length; i++) encoded[i] = Uri.encode(args[i]);
        // Uri.encode escapes reserved characters, so {"lat":5} goes in as %7B%22lat%22%3A5%7D. If
        // the template has more placeholders than args, String.format throws
        // MissingFormatArgumentException.
        return mBaseUrl + String.format(route.getRoute(), encoded);
    }
}
