/*
 * Holds one payment-history row as five strings that are set in the constructor and read back
 * through getters. None of them is parsed, so amount and balance keep the text format they were
 * given in.
 */
package plus.sbs.MK;

public class PaymentHistoryItem {
    private String amount, balance, time, note, type;

    public PaymentHistoryItem(String amount, String balance, String time, String note, String type) {
        this.amount = amount;
        this.balance = balance;
        this.time = time;
        this.note = note;
        this.type = type;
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

    public String getType() {
        return type;
    }
}
