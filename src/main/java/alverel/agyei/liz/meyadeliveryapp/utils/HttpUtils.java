/*
 * Fetches a URL's body as a UTF-8 string: getContents opens the connection and hands its stream to
 * convertStreamToString, which reads it line by line and then closes it. A URL that cannot be
 * parsed, or a connect or read failure, is logged and turns into an empty string.
 */
package alverel.agyei.liz.meyadeliveryapp.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtils {

    public static  String getContents(String url) {
        try {
            // The call blocks on the network, so on Android it has to run off the main thread.
            URL address = new URL(url);
            InputStream input = address.openConnection().getInputStream();
            return convertStreamToString(input);
        }
        catch (MalformedURLException e) {
            Log.v("error", "MALFORMED URL EXCEPTION");
        }
        catch (IOException e) {
            Log.e(e.getMessage(), e.getLocalizedMessage());
        }

        return "";
    }
    private static  String convertStreamToString(InputStream is)
            throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so the lines are joined with nothing between
                // them: a body of "a\nb" comes back as "ab".
                sb.append(line);
            }
        }
        catch (IOException e) {
            // A read failure is passed on, so a cut-off body is never returned as complete.
            throw e;
        }
        finally {
            try {
                // The stream is closed whether or not reading worked; a failure to close is only
                // printed and does not change the returned text.
                is.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
