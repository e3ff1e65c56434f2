package com.pelronor;

/**
 * Told when a window closes with a result for the window that opened it (closeWin, closeToWin).
 */
public interface WinCloseListener {
    void onWindowClose(String winName, String data);
}
