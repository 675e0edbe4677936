/*
 * Callers that update views in onResponse or onError have to move that work to the main thread
 * themselves, because OkHttp's thread calls them.
 */
package alverel.agyei.liz.meyadeliveryapp.utils.Requests;

/**
 * Callbacks of one HttpService request. onBefore runs on the calling thread before the request is
 * queued; onResponse (any HTTP status) or onError (I/O failure) follows on OkHttp's thread.
 */
public interface RequestListener {

    void onBefore();

    void onResponse(MResponse response);

    void onError(Exception e);
}
