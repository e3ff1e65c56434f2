/*
 * Checks through the system secure settings whether a named accessibility service is turned on,
 * and builds the intent that opens the accessibility settings screen. One shared instance is
 * reached through getInstance.
 */
package com.pelronor;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

/**
 *
 * 辅助操作类
 *
 */

public class AccessibilityHelper {

    /**
     * The JVM initializes this holder only when getInstance first touches it, so the instance is
     * created lazily and only once.
     */
    public static class SingletonHolder{
        public static AccessibilityHelper instance = new AccessibilityHelper();
    }

    public static final AccessibilityHelper getInstance(){
        return SingletonHolder.instance;
    }

    /**
     * @description: 创建跳转辅助服务的意图
     */
    public Intent createAccessibilityIntent() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        return intent;
    }

    /**
     * @description: 检测辅助功能是否开启
     */
    public boolean isServiceEnabled(Context context, String accessibilityServiceName) {
        try {
            int accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);

            final TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

            // The master switch must read exactly 1; any other value returns false without reading
            // the list of services.
            if (accessibilityEnabled == 1) {
                String settingValue = Settings.Secure.getString(
                        context.getApplicationContext().getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    colonSplitter.setString(settingValue);
                    while (colonSplitter.hasNext()) {
                        String accessibilityService = colonSplitter.next();
                        // This is a substring match on each ':'-separated entry, not equality, so
                        // a name "Foo" also matches an entry "pkg/.FooBar".
                        if (accessibilityService.contains(accessibilityServiceName)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            // 未找到设置项时视为未开启
        }

        return false;
    }
}
