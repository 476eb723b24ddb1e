/*
 * Holds one bill payment history row as fixed values: the constructor sets them and getters read
 * them back, with no setters.
 */
package plus.sbs.MK;

public class HistoryItem {
    private String sender, id, number, amount, cost, balance, transactionId, time, serviceName, type, date, ip, requestTime;
    private int serviceCode, status;

    /**
     * In HistoryBillActivity the JSON keys map as follows: receiver to number, bal to balance,
     * last_update to date, service_id to serviceCode and req_time to requestTime. serviceName is
     * the local title looked up from service_id, or the id itself.
     */
    public HistoryItem(String sender, String id, String number, String amount, String cost, String balance,
                       String transactionId, String time, String serviceName, String type, String date,
                       String ip, int serviceCode, int status, String requestTime) {
        this.sender = sender;
        this.id = id;
        this.number = number;
        this.amount = amount;
        this.cost = cost;
        this.balance = balance;
        this.transactionId = transactionId;
        this.time = time;
        this.serviceName = serviceName;
        this.type = type;
        this.date = date;
        this.ip = ip;
        this.serviceCode = serviceCode;
        this.status = status;
        this.requestTime = requestTime;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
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

    public String getTransactionId() {
        return transactionId;
    }

    public String getTime() {
        return time;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public String getIp() {
        return ip;
    }

    public int getServiceCode() {
        return serviceCode;
    }

    public int getStatus() {
        return status;
    }

    public String getRequestTime() {
        return requestTime;
    }
}
