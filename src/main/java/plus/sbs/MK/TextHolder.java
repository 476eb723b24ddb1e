/*
 * Holds one text string, set once at construction and only read afterwards.
 */
package plus.sbs.MK;

public class TextHolder {

    private String text;

    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
