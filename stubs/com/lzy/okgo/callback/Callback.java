// Stand-in for OkGo's Callback (com.lzy.okgo, served by no reachable registry): turns the okhttp response
// into T off the main thread, then reports on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public interface Callback<T> {

    /** Called on the network thread; a throw is reported through onError. */
    T convertResponse(okhttp3.Response response) throws Throwable;

    /** An HTTP answer arrived (check isSuccessful for its status). Main thread. */
    void onSuccess(Response<T> response);

    /** The request failed (network, bad URL, or conversion); getException says why. Main thread. */
    void onError(Response<T> response);
}
