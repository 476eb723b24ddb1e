/*
 * Holds one SMS record: eight strings (id, sender, number, message text, cost, time, date, ip) and
 * an int status, all set once in the constructor and read back through getters. Cost, time and
 * date stay as given text, so any sorting or summing has to parse them first.
 */
package plus.sbs.MK;

public class SmsItem {
    private String id, sender, number, sms, cost, time, date, ip;
    private int status;

    public SmsItem(String id, String sender, String number, String sms, String cost, String time, String date,
                   String ip, int status) {
        this.id = id;
        this.sender = sender;
        this.number = number;
        this.sms = sms;
        this.cost = cost;
        this.time = time;
        this.date = date;
        this.ip = ip;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getSender() {
        return sender;
    }

    public String getNumber() {
        return number;
    }

    public String getSms() {
        return sms;
    }

    public String getCost() {
        return cost;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public String getIp() {
        return ip;
    }

    public int getStatus() {
        return status;
    }
}
