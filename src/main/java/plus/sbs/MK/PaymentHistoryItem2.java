/*
 * Holds one payment-history row that also records whom the amount was added to. All six values are
 * strings set once in the constructor and only read back, so amounts, balance and time stay as the
 * text they arrived as.
 */
package plus.sbs.MK;

public class PaymentHistoryItem2 {
    private String addedTo, amount, balance, time, note, payType;

    public PaymentHistoryItem2(String addedTo, String amount, String balance, String time, String note, String payType) {
        this.addedTo = addedTo;
        this.amount = amount;
        this.balance = balance;
        this.time = time;
        this.note = note;
        this.payType = payType;
    }

    public String getAddedTo() {
        return addedTo;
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
