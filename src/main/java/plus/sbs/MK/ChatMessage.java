package plus.sbs.MK;

public class ChatMessage {

    private String from, createdAt, message, textColor;

    public ChatMessage(String from, String createdAt, String message, String textColor) {
        this.from = from;
        this.createdAt = createdAt;
        this.message = message;
        this.textColor = textColor;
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

    public String getTextColor() {
        return textColor;
    }
}
