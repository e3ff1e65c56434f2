/*
 * A Handler bound to the main looper that turns messages with what == 1, carrying a ProgressInfo
 * in obj, into onProgress calls. It passes any other message to the default Handler behaviour.
 */
package com.pelronor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ProgressHandler extends Handler {

    public final ProgressCallback callback;

    public ProgressHandler(ProgressCallback callback) {
        // Being bound to the main looper means the callback runs on the UI thread, whatever thread
        // sent the message.
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                if (callback != null) {
                    // obj must be a ProgressInfo, or the cast throws. A null callback makes the
                    // message a no-op.
                    ProgressInfo progressInfo = (ProgressInfo) message.obj;
                    callback.onProgress(progressInfo.done, progressInfo.total);
                    return;
                }
                return;
            default:
                super.handleMessage(message);
        }
    }
}
