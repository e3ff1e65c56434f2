/*
 * Keeps one shared registry of pending background-run warnings. Each BackgroundWarningTask is a
 * TimerTask bound to an Activity. When it runs, it shows a toast on that Activity's UI thread and
 * removes itself from warningTasks. cancelLastWarning can stop this first, by marking the newest
 * task inactive and dropping it from the list.
 */
package com.pelronor;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 后台运行提示
 */
public class BackgroundWarningManager {
    public Timer timer = null;
    public volatile static BackgroundWarningManager instance;
    public List<BackgroundWarningTask> warningTasks = null;

    /**
     * Lazily builds the shared instance; synchronized so two first callers cannot each create one.
     */
    public static synchronized BackgroundWarningManager getInstance() {
        if (instance == null) {
            instance = new BackgroundWarningManager();
        }
        return instance;
    }

    public BackgroundWarningManager() {
        warningTasks = new ArrayList<>();
        timer = new Timer();
    }

    public class BackgroundWarningTask extends TimerTask {
        public Activity activity;
        public boolean active = true;

        public BackgroundWarningTask(Activity activity) {
            this.activity = activity;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public void run() {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An inactive task shows nothing and skips the removal, since
                    // cancelLastWarning already took it out of the list.
                    if (active) {
                        Toast.makeText(activity, "已切换至后台运行，请注意观察运行环境是否安全！", Toast.LENGTH_SHORT).show();
                        warningTasks.remove(BackgroundWarningTask.this);
                    }
                }
            });
        }
    }

    public void bindActivity(Activity activity) {
    }

    /**
     * Only the newest entry is cancelled; an empty list makes this a no-op.
     */
    public void cancelLastWarning() {
        if (this.warningTasks.size() > 0) {
            this.warningTasks.get(this.warningTasks.size() - 1).setActive(false);
            this.warningTasks.remove(this.warningTasks.size() - 1);
        }
    }
}
