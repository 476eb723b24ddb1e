/* Stand-in server (see StandInServer): the report endpoints. */
package standin;

class ReportEndpoints {

    static void register(StandInServer server) {
    }
}
