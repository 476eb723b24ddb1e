/*
 * Read-only record of one complaint: id, subject, message, time and sender as strings plus an int
 * status, all set once.
 */
package plus.sbs.MK;

public class ComplainItem {

    private String complainId, subject, message, time, sender;
    private int status;

    public ComplainItem(String complainId, String subject, String message, String time, String sender, int status) {
        this.complainId = complainId;
        this.subject = subject;
        this.message = message;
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

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public String getSender() {
        return sender;
    }

    /**
     * Status is the raw int given to the constructor; no meaning is attached to its values here.
     */
    public int getStatus() {
        return status;
    }
}
