package com.pelronor.hybird.md.engine.context;

import android.app.Activity;

/**
 * Receives activity lifecycle events forwarded by ActivityLifecycleDispatcher, set through
 * MDApplication.setActivityLifecycleListener.
 */
public interface ActivityLifecycleListener {

    /**
     * activity销毁的时候回调
     * @param activity
     */
     void onActivityDestroyed(Activity activity) ;

    /**
     *  activity 停止的时候回调
      * @param activity
     */
  void onActivityStopped(Activity activity);

    /**
     * activity 恢复的时候回调

     */
   void  onActivityResumed(Activity activity);

    /**
     * activity 暂停的时候回调
     * @param activity
     */
    void onActivityPaused(Activity activity);






}
