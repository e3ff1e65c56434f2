/*
 * Runnable posted to the UI thread by ModulePermissCheckCallback. It calls the module's
 * four-argument setPermiss with both flags true, so previously denied permissions are dropped
 * before PermissionX asks.
 */
package com.pelronor.hybird.md.engine.bridge;

public class PermissionRetryRunnable implements Runnable {
    public final ModulePermissCheckCallback callback;
    public final String[] permis;

    public PermissionRetryRunnable(ModulePermissCheckCallback callback, String[] permis) {
        this.callback = callback;
        this.permis = permis;
    }

    @Override
    public void run() {
        callback.moduleRef.setPermiss(
                true,
                true,
                permis,
                callback.listener
        );
    }
}
