/* Stand-in server (see StandInServer): the reseller endpoints. */
package standin;

class ResellerEndpoints {

    static void register(StandInServer server) {
    }
}
