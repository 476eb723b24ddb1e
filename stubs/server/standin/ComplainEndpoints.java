/* Stand-in server (see StandInServer): the complain endpoints. */
package standin;

class ComplainEndpoints {

    static void register(StandInServer server) {
    }
}
