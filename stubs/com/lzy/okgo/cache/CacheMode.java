// Stand-in for OkGo's CacheMode (com.lzy.okgo, served by no reachable registry): the one mode the app uses.
package com.lzy.okgo.cache;

public enum CacheMode {
    /** Always ask the network; no cached answer is used. */
    NO_CACHE
}
