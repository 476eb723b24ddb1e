/*
 * Stand-in for the AndroidNetworking library, which no registry serves: only the download call the
 * app makes. It fetches the URL on a background thread into dir/file, then reports on the main
 * thread. It needs no initialize().
 */
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class AndroidNetworking {

    public static DownloadBuilder download(String url, String dir, String file) {
        return new DownloadBuilder(url, new File(dir, file));
    }

    public static class DownloadBuilder {
        private final String url;
        private final File target;

        DownloadBuilder(String url, File target) {
            this.url = url;
            this.target = target;
        }

        public DownloadBuilder build() {
            return this;
        }

        /**
         * Each call copies the URL on a new plain thread. Unlike the library, this stub has no
         * request queue and offers no cancel or progress callbacks.
         */
        public void startDownload(final DownloadListener listener) {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (InputStream in = new URL(url).openStream();
                         OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadComplete();
                            }
                        });
                    } catch (final Exception e) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new ANError(e));
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
