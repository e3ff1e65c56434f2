package com.pelronor;

import android.content.Context;

import com.pelronor.hybird.md.engine.context.MDApplication;

/**
 * Starts the environment protection: keeps the context the checks read and logs what was found.
 */
public class SecurityInit {

    public static Context context;

    public static void initialize(Context ctx) {
        context = ctx != null ? ctx : MDApplication.getContext();
        LogUtil.log("SecurityInit", LogUtil.LOGCAT,
                SecurityDetector.getInstance().getEnvironmentInfo(context), LogUtil.LEVEL_INFO);
    }
}
