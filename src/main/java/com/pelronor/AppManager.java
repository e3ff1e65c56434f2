package com.pelronor;

import com.pelronor.hybird.md.engine.context.ActivityLifecycleListener;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.util.MDConstants;

/**
 * App-wide state for the micro-app activity: the lifecycle listener that MDApplication's
 * dispatcher forwards to (MDConstants.activityLifecycleListener) and whether this is a test build.
 */
public class AppManager {
    private static final AppManager INSTANCE = new AppManager();

    public static AppManager getInstance() {
        return INSTANCE;
    }

    /**
     * The last listener set replaces the one before.
     */
    public void addLifecycleListener(ActivityLifecycleListener listener) {
        MDConstants.activityLifecycleListener = listener;
    }

    /**
     * A debug build, the same test MDMainActivity makes before it shows the test badge.
     */
    public boolean isTestEnvironment() {
        return MDApplication.getInstance().isShowDebug();
    }
}
