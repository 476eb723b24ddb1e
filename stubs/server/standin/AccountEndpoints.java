/* Stand-in server (see StandInServer): the account endpoints. */
package standin;

class AccountEndpoints {

    static void register(StandInServer server) {
    }
}
