package com.pelronor;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * A receiver registered with LocalBroadcastManager and the filter it was registered for, kept so
 * it can be unregistered later.
 */
public class ReceiverRegistration {
    public final IntentFilter filter;
    public final BroadcastReceiver receiver;

    public ReceiverRegistration(IntentFilter filter, BroadcastReceiver receiver) {
        this.filter = filter;
        this.receiver = receiver;
    }

    public BroadcastReceiver getReceiver() {
        return receiver;
    }
}
