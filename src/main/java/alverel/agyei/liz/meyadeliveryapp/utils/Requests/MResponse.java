/*
 * Holds the response body as a String, so listeners can read it after the OkHttp response is
 * closed; transform is the only way to set it.
 */
package alverel.agyei.liz.meyadeliveryapp.utils.Requests;

import java.io.IOException;

import okhttp3.Response;

/**
 * The part of an OkHttp response the listeners read: its body text.
 */
public class MResponse {

    private String body;

    /**
     * Reads the whole body, which closes the OkHttp response.
     */
    public static MResponse transform(Response response) throws IOException {
        MResponse mResponse = new MResponse();
        mResponse.body = response.body().string();
        return mResponse;
    }

    public String getBody() {
        return body;
    }
}
