/*
 * Pairs an int service type with a display title; both are set once and only read.
 */
package plus.sbs.MK;

public class ServiceItem {

    private int type;
    private String title;

    public ServiceItem(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
