/* Stand-in server (see StandInServer): the flexiload and SMS request endpoints. */
package standin;

class RequestEndpoints {

    static void register(StandInServer server) {
    }
}
