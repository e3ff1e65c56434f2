/*
 * Keeps a list of live activities in creation order. Each activity is added on create, only once
 * even if reported twice, and removed on destroy. The last entry counts as the top and the one
 * before it as the back activity. finishAllActivities finishes them all and ends the process.
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Vector;

public class ActivityStack implements Application.ActivityLifecycleCallbacks {

    /**
     * A Vector, so single calls are synchronized. Its order is creation order, not the order in
     * which activities were resumed.
     */
    private Vector<Activity> activities = new Vector();

    private static ActivityStack ourInstance = new ActivityStack();

    public static ActivityStack getInstance() {
        return ActivityStack.ourInstance;
    }

    public void finishAllActivities() {
        if (activities.size() > 0) {
            // Finishes from a copy, so entries removed while the loop runs cannot disturb the
            // iteration.
            Vector<Activity> tempActivities = new Vector<>();
            tempActivities.addAll(activities);
            for (Activity activity : tempActivities) {
                activity.finish();
            }
            activities.clear();
            try {
                // Reached only when the list was non-empty; with no tracked activities the method
                // does nothing at all, not even exit.
                System.exit(0);
            }
            catch (Exception e) {

            }
        }
    }

    public Activity getBackActivity() {
        if (activities.size() > 1) {
            // Second from the end; null unless at least two activities are tracked.
            return activities.get(activities.size() - 2);
        }
        return null;
    }

    public Activity getTopActivity() {
        if (activities.size() > 0) {
            return activities.get(activities.size() - 1);
        }
        return null;
    }



    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (activities.indexOf(activity) == -1) {
            activities.add(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    public void removeTopActivity() {
        if (activities.size() > 0) {
            // Drops the last entry from the list without finishing the activity.
            activities.remove(activities.size() -1);
        }
    }
}
