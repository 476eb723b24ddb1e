/* Stand-in for the AndroidNetworking library, which no registry serves: the download callback. */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError error);
}
