package plus.sbs.MK;

public class ComplainItem {

    private String complainId, subject, userKey, time, sender;
    private int status;

    /**
     * ComplainActivity passes the complaint's message as the third argument; it comes back from
     * getUserKey.
     */
    public ComplainItem(String complainId, String subject, String userKey, String time, String sender, int status) {
        this.complainId = complainId;
        this.subject = subject;
        this.userKey = userKey;
        this.time = time;
        this.sender = sender;
        this.status = status;
    }

    public String getComplainId() {
        return complainId;
    }

    public String getSubject() {
        return subject;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getTime() {
        return time;
    }

    public String getSender() {
        return sender;
    }

    public int getStatus() {
        return status;
    }
}
