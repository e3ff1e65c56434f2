package com.pelronor.hybird.md.engine.bridge;

/**
 * Called once the permissions a bridge action asked for are granted.
 */
public interface IPermission {
    void onPermissionGranted();
}
