/*
 * Read-only record of one bank payment entry, built from strings plus an int status and exposed
 * through getters.
 */
package plus.sbs.MK;

public class BankPayItem {
    private String amount;
    private String note;
    private String updated;
    private String created;
    private String shortName;
    private String details;
    private int status;

    public BankPayItem(String amount, String charge, String details, String note, String updated, String created, String shortName, int status) {
        this.amount = amount;
        this.details = details;
        this.note = note;
        this.updated = updated;
        this.created = created;
        this.shortName = shortName;
        this.status = status;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Returns shortName, the same value getShortName gives.
     */
    public String getAccount() {
        return shortName;
    }

    /**
     * The transaction id is the details string passed to the constructor.
     */
    public String getTransactionId() {
        return details;
    }

    public String getUpdatedDate() {
        return updated;
    }

    public String getNote() {
        return note;
    }

    /**
     * The submit date is the created value, while getUpdatedDate gives updated.
     */
    public String getSubmitDate() {
        return created;
    }

    public String getShortName() {
        return shortName;
    }

    public int getStatus() {
        return status;
    }
}
