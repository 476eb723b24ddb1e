/*
 * Holds one value string, set once at construction and only read afterwards.
 */
package plus.sbs.MK;

public class ValueHolder {

    private String value;

    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
