/*
 * Gives callers the host Activity and receives completion and result events.
 */
package com.pelronor;

import android.app.Activity;

public interface ActivityHost {

    Activity getActivity();

    void onComplete();

    void onEvent(int resultCode, String data, String callback);
}
