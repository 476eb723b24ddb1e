/*
 * Immutable chat message: sender, creation time, text and a position string, all set in the
 * constructor and returned as given by their getters.
 */
package plus.sbs.MK;

public class ChatMessage {

    private String from, createdAt, message, position;

    public ChatMessage(String from, String createdAt, String message, String position) {
        this.from = from;
        this.createdAt = createdAt;
        this.message = message;
        this.position = position;
    }

    public String getFrom() {
        return from;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getMessage() {
        return message;
    }

    public String getPosition() {
        return position;
    }
}
