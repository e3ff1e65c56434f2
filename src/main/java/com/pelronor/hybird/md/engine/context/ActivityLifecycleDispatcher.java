/*
 * Tracks whether the app has any started activity, and turns the transitions into foreground and
 * background notifications. onActivityStarted and onActivityStopped keep a running count. When the
 * count falls to zero, inBackground is set and every registered AppStateCallback receives
 * onEnterBackground; the next start clears the flag and sends onEnterForeground. Destroy, pause,
 * resume and stop events are also forwarded to an optional per-instance listener and to the static
 * listener in MDConstants.
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pelronor.hybird.md.engine.util.ActivityUtils;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.LogUtil;

import java.util.LinkedList;

public
class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks, ActivityLifecycleListener {
    /**
     * Started activities minus stopped ones. For example, start A (1), start B (2), stop A (1),
     * stop B (0): the last step marks the app as in background.
     */
    public int startedCount;
    public int activityCount;
    /**
     * Starts false, so the very first activity start sends no foreground notification. Only a
     * start that follows a background transition does.
     */
    public boolean inBackground;
    public LinkedList<AppStateCallback> callbacks = null;
    /**
     * The last started activity that is not an instance of the launcher class, so a launcher
     * screen never replaces it.
     */
    public Activity currentActivity;

    public ActivityLifecycleListener listener;

    public interface AppStateCallback {
        void onEnterForeground(Activity activity);
        void onEnterBackground(Activity activity);
    }

    public ActivityLifecycleDispatcher() {
        callbacks = new LinkedList<>();
    }

    public synchronized void addCallback(AppStateCallback callback) {
        callbacks.add(callback);
    }

    public synchronized void removeCallback(AppStateCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isForeground() {
        return !inBackground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The per-instance listener is told before the global one in MDConstants.
        if (listener != null) {
            listener.onActivityDestroyed(activity);
        }

        if (MDConstants.activityLifecycleListener != null) {
            MDConstants.activityLifecycleListener.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity  activity) {
        // Pause and resume go only to the global listener, never to the per-instance one.
        if (MDConstants.activityLifecycleListener != null) {
            MDConstants.activityLifecycleListener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity  activity) {
        if (MDConstants.activityLifecycleListener != null) {
            MDConstants.activityLifecycleListener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (!(ActivityUtils.getLancherActivityClass().isInstance(activity))) {
            currentActivity = activity;
        }


        // The flag is cleared before notifying because notifyCallbacks picks the foreground or
        // background method from the current flag.
        if (this.isInBackground()) {
            inBackground = false;
            this.notifyCallbacks(activity);//发出程序进入前台的消息
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        //最后一个可见的activity停止，程序进入后台
        if (--startedCount == 0) {
            inBackground = true;
            notifyCallbacks(activity);
        }

        // Listeners hear the stop after any background notification has already gone out.
        if (listener != null) {
            listener.onActivityStopped(activity);
        }


        if (MDConstants.activityLifecycleListener != null) {
            MDConstants.activityLifecycleListener.onActivityStopped(activity);
        }
    }

    /**
     * Holds the same lock as addCallback and removeCallback. Each callback is wrapped in its own
     * try/catch, so one that throws is logged and the rest still run.
     */
    public synchronized void notifyCallbacks(Activity activity) {
        for (AppStateCallback callback : callbacks) {
            try {
                if (isForeground()) {
                    callback.onEnterForeground(activity);
                } else if (isInBackground()) {
                    callback.onEnterBackground(activity);
                }
            }
            catch (Exception ex) {
                LogUtil.log("", 1, ex.getMessage(), 3);
            }
        }
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void clearCallbacks() {
        callbacks.clear();
    }

    public void  setListener(ActivityLifecycleListener listener) {
        this.listener = listener;
    }
}
