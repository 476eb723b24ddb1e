/* Stand-in for the AndroidNetworking library, which no registry serves: a failed download. */
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(Throwable cause) {
        super(cause);
    }
}
