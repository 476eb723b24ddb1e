/*
 * Immutable holder for one account record: account name, account number and bank name, stored as
 * given and returned by the matching getters without any checks.
 */
package plus.sbs.MK;

public class AccountInfo {

    private String accountName, accountNumber, bankName;

    public AccountInfo(String accountName, String accountNumber, String bankName) {
        this.accountName = accountName;
        this.accountNumber = accountNumber;
        this.bankName = bankName;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getBankName() {
        return bankName;
    }
}
