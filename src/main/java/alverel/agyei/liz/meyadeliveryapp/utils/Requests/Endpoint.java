package alverel.agyei.liz.meyadeliveryapp.utils.Requests;

import android.content.Context;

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
     * Fills the template's placeholders in order; arguments beyond them are ignored.
     */
    public String getRoute(Route route, String... args) {
        return mBaseUrl + String.format(route.getRoute(), (Object[]) args);
    }
}
