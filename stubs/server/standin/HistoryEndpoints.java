/* Stand-in server (see StandInServer): the history endpoints. */
package standin;

class HistoryEndpoints {

    static void register(StandInServer server) {
    }
}
