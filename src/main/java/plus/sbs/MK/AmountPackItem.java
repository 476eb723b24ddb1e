/*
 * Pairs an amount with an offer string; both are set once in the constructor and read through
 * getters.
 */
package plus.sbs.MK;

public class AmountPackItem {

    private String amount;
    private String offer;

    public AmountPackItem(String amount, String offer) {
        this.amount = amount;
        this.offer = offer;
    }

    public String getAmount() {
        return amount;
    }

    public String getOffer() {
        return offer;
    }
}
