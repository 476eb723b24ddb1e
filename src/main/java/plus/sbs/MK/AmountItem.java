/*
 * Holds an amount with a description; only the amount can be read back.
 */
package plus.sbs.MK;

public class AmountItem {

    private String amount;
    private String description;

    public AmountItem(String amount, String description) {
        this.amount = amount;
        this.description = description;
    }

    public String getAmount() {
        return amount;
    }
}
