/*
 * Static facade over environment checks. Most methods forward to the SecurityDetector singleton,
 * while the emulator, system-property and virtual-environment checks go to EmulatorCheckUtil and
 * VirtualChecker. Each call fetches the singleton again, and this class keeps no state.
 * isProtectionDisabled returns false without looking at the context.
 */
package com.pelronor;

import android.content.Context;

import com.pelronor.hybird.md.engine.easyprotector.EmulatorCheckCallback;
import com.pelronor.hybird.md.engine.easyprotector.EmulatorCheckUtil;
import com.pelronor.hybird.md.engine.easyprotector.VirtualCheckCallback;

import java.net.UnknownHostException;

public class SecurityChecks {

    // 判断环境是否风险
    public static boolean isEnvironmentRisky(Context context) {
        // Reports risk when either the context-based check or the context-free check does, and the
        // second one runs only when the first returns false.
        return SecurityDetector.getInstance().hasRisk(context)
                || SecurityDetector.getInstance().hasRisk();
    }

    // 判断环境信息是否可疑
    public static boolean isSuspiciousState() {
        return SecurityDetector.getInstance().isSuspicious();
    }

    // 用于获取环境信息
    public static String getEnvironmentInfo(Context context) {
        return SecurityDetector.getInstance().getEnvironmentInfo(context);
    }

    //判断是否是ROOT设备
    public static boolean isRootedDevice() {
        return SecurityDetector.getInstance().isRooted();
    }

    //判断是否有hook框架
    public static boolean isHookDetected() {
        return SecurityDetector.getInstance().isHooked();
    }

    //模拟器判断
    public static boolean isEmulator2(Context context) {
        return EmulatorCheckUtil.getSingleInstance().isEmulator(context);
    }

    //判断是否 是 调试模式
    public static boolean isDebugEnabled() {
        return SecurityDetector.getInstance().isDebuggable();
    }

    // 判断域名端口是否受阻，域名无法解析时返回 true
    public static boolean isHostBlocked(String hostname, int port) {
        try {
            return SecurityDetector.getInstance().isHostBlocked(hostname, port);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return true;
        }
    }

    public static boolean isAppSuspicious(String appId) {
        return SecurityDetector.getInstance().isAppSuspicious(appId);
    }

    public static void initProtection() {
        SecurityInit.initialize(null);
    }

    public static boolean checkSysProperty(Context context, EmulatorCheckCallback callback) {
        // The callback is handed to EmulatorCheckUtil's system-property read, and the boolean
        // comes straight back from it.
        return EmulatorCheckUtil.getSingleInstance().readSysProperty(context, callback);
    }

    public static boolean isProtectionDisabled(Context context) {
        return false;
    }

    public static boolean checkVirtualEnvironment(String appId, VirtualCheckCallback callback) {
        // The checker is given the app id and the callback, and its boolean is returned unchanged.
        return VirtualChecker.getInstance().checkVirtual(appId, callback);
    }
}
