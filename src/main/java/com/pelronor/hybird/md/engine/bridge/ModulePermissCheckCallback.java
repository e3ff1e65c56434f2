/*
 * Bridges a PermissionUtils check back to a module. When nothing needs requesting, it reports a
 * grant straight to the listener, and when permissions remain, it posts a PermissionRetryRunnable
 * to the UI thread. onFail does nothing.
 */
package com.pelronor.hybird.md.engine.bridge;

import androidx.fragment.app.FragmentActivity;

import com.pelronor.hybird.md.engine.util.PermissionUtils;

public class ModulePermissCheckCallback implements PermissionUtils.PermissCheckCallback {
    public final MDModule moduleRef;
    public final PermissionUtils.OnPermissionListener listener;

    public ModulePermissCheckCallback(MDModule module, PermissionUtils.OnPermissionListener listener) {
        this.moduleRef = module;
        this.listener = listener;
    }

    @Override
    public void onFail() {

    }

    @Override
    public void onSuccess(String[] permis) {
        // The retry is posted only when the module's context is a FragmentActivity; otherwise the
        // listener is never called.
        if (moduleRef.mContext instanceof FragmentActivity) {
            ((FragmentActivity) moduleRef.mContext).runOnUiThread(new PermissionRetryRunnable(this,permis));
        }
    }

    @Override
    public void noNeedPermis() {
        listener.onPermissionGranted();
    }
}
