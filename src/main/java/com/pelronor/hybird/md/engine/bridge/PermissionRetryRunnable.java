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
        ModulePermissCheckCallback cb = callback;

        // Both flags are true, so permissions already in apiPermissSet are filtered out before the
        // request.
        cb.moduleRef.setPermiss(
                true,
                true,
                permis,
                cb.listener
        );
    }
}
