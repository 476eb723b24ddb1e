/*
 * Holds one reseller for ResellerAdapter: id, user name, balance, mobile and email as strings,
 * plus an int status and an int serial, all set in the constructor and only read.
 */
package plus.sbs.MK;

public class Reseller {
    private String id;
    private String username;
    private String balance;
    private String mobile;
    private String email;
    /**
     * ResellerAdapter shows 1 as "Active" and any other value as "Inactive".
     */
    private int status;
    /**
     * Shown as text in the row's serial column; the id, not this value, is what the row click
     * passes on.
     */
    private int serial;

    public Reseller(String id, String username, String balance, String mobile, String email, int status, int serial) {
        this.id = id;
        this.username = username;
        this.balance = balance;
        this.mobile = mobile;
        this.email = email;
        this.status = status;
        this.serial = serial;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getBalance() {
        return balance;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public int getStatus() {
        return status;
    }

    public int getSerial() {
        return serial;
    }
}
