package com.pelronor;

import android.app.Application;

import com.pelronor.microapplication.MicroApplication;
import com.pelronor.microapplication.utils.ZipVerify;

/**
 * Prepares the micro-app runtime once per process, before the first micro-app opens.
 */
public class AppInitializer {

    private static final AppInitializer INSTANCE = new AppInitializer();

    private boolean initialized;

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the resource client (which sets up its HTTP client) and the signature checker with
     * the application; later calls do nothing.
     */
    public synchronized void init(Application application) {
        if (initialized || application == null) {
            return;
        }
        MicroApplication.getInstance(application);
        ZipVerify.getInstance(application);
        initialized = true;
    }
}
