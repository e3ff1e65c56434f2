package com.pelronor;

/**
 * Holds the first instance that is set; later calls to setInstance are ignored.
 */
public class InstanceHolder {
    public static Delegate instance;

    /**
     * Passing null leaves the holder empty, so a later call can still set it.
     */
    public static void setInstance(Delegate instance) {
        if (InstanceHolder.instance == null) {
            synchronized (InstanceHolder.class) {
                if (InstanceHolder.instance == null) {
                    InstanceHolder.instance = instance;
                }
            }
        }
    }

    public static Delegate getInstance() {
        return instance;
    }
}
