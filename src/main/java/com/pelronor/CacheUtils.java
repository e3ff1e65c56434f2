package com.pelronor;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Cache;
import okhttp3.Response;

/**
 * Helpers of NetHelper: the http cache, saving a download, and analytics.
 */
public class CacheUtils {

    /**
     * An http cache of maxSize bytes in the folder cacheDir/name.
     */
    public static Cache getCache(Context context, int maxSize, String name) {
        return new Cache(new File(context.getCacheDir(), name), maxSize);
    }

    public static Cache createCache(Context context, int maxSize, String name) {
        return getCache(context, maxSize, name);
    }

    /**
     * Writes the body of response to dirPath/fileName, making the folder when missing.
     */
    public static void saveFile(Response response, String dirPath, String fileName) throws IOException {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        byte[] buffer = new byte[8192];
        try (InputStream in = response.body().byteStream();
             OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }

    /**
     * Hands the timing and sizes of a request to its listener on the main thread.
     */
    public static void sendAnalytics(final RequestCall.AnalyticsListener listener, final long timeTaken,
                                     final long bytesSent, final long bytesReceived, final boolean isFromCache) {
        if (listener == null) {
            return;
        }
        AppContainer.getInstance().getStore().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                listener.onReceived(timeTaken, bytesSent, bytesReceived, isFromCache);
            }
        });
    }
}
