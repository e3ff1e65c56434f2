package com.pelronor;

import android.content.Context;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.easyprotector.VirtualCheckCallback;

/**
 * Tells whether the app runs inside a virtual-app host: there its data folder is not its own
 * package's.
 */
public class VirtualChecker {

    private static final VirtualChecker INSTANCE = new VirtualChecker();

    public static VirtualChecker getInstance() {
        return INSTANCE;
    }

    public boolean checkVirtual(String appId, VirtualCheckCallback callback) {
        Context context = MDApplication.getContext();
        String dataDir = context.getFilesDir().getAbsolutePath();
        boolean virtual = !dataDir.contains(appId == null ? context.getPackageName() : appId);
        if (virtual && callback != null) {
            callback.findSuspect();
        }
        return virtual;
    }
}
