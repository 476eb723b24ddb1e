/* Stand-in server (see StandInServer): the dashboard endpoints. */
package standin;

class DashboardEndpoints {

    static void register(StandInServer server) {
    }
}
