package com.pelronor;

public interface PermissionCallback {

    /**
     * Values passed as type to onResult.
     */
    int TYPE_GRANTED                = 0;        //已授权
    int TYPE_DENIED                 = 1;        //拒绝
    int TYPE_NEVER_ASK              = 2;        //勾选不再询问且拒绝
    int TYPE_UNKNOWN                = 3;        //未知

    /**
     *
     * @param type 权限授权类型
     * @param isSkipped 本次授权是否跳过
     */
    void onResult(int type, boolean isSkipped);

    void onGranted();

    void onDenied();

}
