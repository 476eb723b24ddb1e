/*
 * Holds one received-payment row, recording who added it. All six values are strings set once in
 * the constructor and read back through getters, so amount, balance and time keep the text format
 * they arrived in.
 */
package plus.sbs.MK;

public class ReceivedItem {
    private String addedBy, amount, balance, time, note, payType;

    public ReceivedItem(String addedBy, String amount, String balance, String time, String note, String payType) {
        this.addedBy = addedBy;
        this.amount = amount;
        this.balance = balance;
        this.time = time;
        this.note = note;
        this.payType = payType;
    }

    public String getAddedBy() {
        return addedBy;
    }

    public String getAmount() {
        return amount;
    }

    public String getBalance() {
        return balance;
    }

    public String getTime() {
        return time;
    }

    public String getNote() {
        return note;
    }

    public String getPayType() {
        return payType;
    }
}
