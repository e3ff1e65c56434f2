/*
 * Callback that gives a chosen signal level together with an average speed.
 */
package com.pelronor;

public interface IndexSelectListener {

    void onSelected(SignalLevel signalLevel, int averageSpeed);
}
