/*
 * Holds the fields of a push payload, which Gson writes by reflection under each field name; it
 * has setters but no getters, so it is only ever filled and serialised.
 */
package alverel.agyei.liz.meyadeliveryapp.model;

/**
 * The "data" payload of an FCM message; serialised by Gson under the field names.
 */
public class Data {

    /**
     * Unset fields stay null, and Gson leaves null fields out of its output by default.
     */
    private String title;
    private String message;
    private String conference;
    private String session;
    private String userName;
    private String id;
    private String moderatorId;

    public Data() {}

    public void setTitle(String title) { this.title = title; }

    public void setMessage(String message) { this.message = message; }

    public void setConference(String conference) { this.conference = conference; }

    public void setSession(String session) { this.session = session; }

    public void setUserName(String userName) { this.userName = userName; }

    public void setId(String id) { this.id = id; }

    public void setModeratorId(String moderatorId) { this.moderatorId = moderatorId; }
}
