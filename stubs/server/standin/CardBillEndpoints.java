/* Stand-in server (see StandInServer): the prepaid card and bill payment endpoints. */
package standin;

class CardBillEndpoints {

    static void register(StandInServer server) {
    }
}
