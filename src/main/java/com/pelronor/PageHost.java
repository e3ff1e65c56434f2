/*
 * Lets a page reach its host activity, report a result, and ask for a refresh.
 */
package com.pelronor;

import android.app.Activity;

public interface PageHost {
    Activity getHostActivity();
    void onResult(int result, String data);

    void refresh();

}
