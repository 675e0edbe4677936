/*
 * Two targets; any value other than SANDBOX makes Endpoint use the production base URL.
 */
package alverel.agyei.liz.meyadeliveryapp.utils.Requests;

/**
 * Selects the base URL Endpoint reads from the string resources.
 */
public enum Environment {
    PRODUCTION,
    SANDBOX
}
