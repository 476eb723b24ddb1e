/*
 * Immutable holder for one access-log entry: IP address, time, event and activity, each kept as
 * the String given to the constructor and returned unchanged by its getter.
 */
package plus.sbs.MK;

public class AccessLog {

    private String ipAddress, time, event, activity;

    public AccessLog(String ipAddress, String time, String event, String activity) {
        this.ipAddress = ipAddress;
        this.time = time;
        this.event = event;
        this.activity = activity;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getTime() {
        return time;
    }

    public String getEvent() {
        return event;
    }

    public String getActivity() {
        return activity;
    }
}
