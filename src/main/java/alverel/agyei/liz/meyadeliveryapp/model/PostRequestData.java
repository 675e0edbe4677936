/*
 * Pairs a recipient with a Data payload; both start null until set, and then Gson serialises the
 * object.
 */
package alverel.agyei.liz.meyadeliveryapp.model;

/**
 * An FCM legacy send body; Gson writes it as {"to": ..., "data": {...}}.
 */
public class PostRequestData {

    private String to;
    private Data data;

    public PostRequestData() {}

    public void setTo(String to) { this.to = to; }

    public void setData(Data data) { this.data = data; }
}
