/*
 * A log listener that reports itself disabled yet hands every forwarded entry to the shared
 * LogDispatcher.
 */
package com.pelronor;

import java.util.Map;

public class LogForwarder implements LogListener{
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void forward(ActivityHost host, boolean isSuccess, String message, Map<String, String> headers) {
        LogDispatcher.getInstance().dispatch(host,isSuccess,message,headers);
    }
}
