/*
 * Read-only record of one card entry, built from eleven strings; getters expose title, amount,
 * cost, balance, pin, serial and time.
 */
package plus.sbs.MK;

public class CardItem {
    private String sender, title, amount, cost, balance, pin, dateUpdate, serial, time, expDate, ip;

    /**
     * Arguments are stored by position, so callers must pass them in exactly this order; swapping
     * two Strings still compiles but mixes up the fields.
     */
    public CardItem(String sender, String title, String amount, String cost, String balance, String pin,
                    String dateUpdate, String serial, String time, String expDate, String ip) {
        this.sender = sender;
        this.title = title;
        this.amount = amount;
        this.cost = cost;
        this.balance = balance;
        this.pin = pin;
        this.dateUpdate = dateUpdate;
        this.serial = serial;
        this.time = time;
        this.expDate = expDate;
        this.ip = ip;
    }

    public String getTitle() {
        return title;
    }

    public String getAmount() {
        return amount;
    }

    public String getCost() {
        return cost;
    }

    public String getBalance() {
        return balance;
    }

    public String getPin() {
        return pin;
    }

    public String getSerial() {
        return serial;
    }

    public String getTime() {
        return time;
    }
}
