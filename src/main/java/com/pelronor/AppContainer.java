/*
 * Process-wide holder of one Store, created lazily by getInstance with a double-checked lock;
 * reset drops the instance so that the next getInstance creates a fresh container and store.
 */
package com.pelronor;

public class AppContainer {
    public final Store store = new DefaultStore();
    public static AppContainer instance;
    public static AppContainer getInstance() {
        if (instance == null) {
            synchronized (AppContainer.class) {
                if (instance == null) {
                    instance = new AppContainer();
                }
            }
        }

        return instance;
    }
    public static void reset() {
        if (instance != null) {
            instance = null;
        }

    }


    public Store getStore() {
        return store;
    }
}
