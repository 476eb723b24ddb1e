/* Stand-in server (see StandInServer): the package and international endpoints. */
package standin;

class InternationalEndpoints {

    static void register(StandInServer server) {
    }
}
