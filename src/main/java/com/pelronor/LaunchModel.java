/*
 * Defines the contract for an app loader. The loader is initialised from an Intent and prepared,
 * then attached to an Activity, a FragmentActivity or a container view, or it builds its own View.
 * After that it is shown with a permission callback and later stopped or destroyed. CacheManager
 * inspects a MobActivity's loader of this type to choose its cache scope.
 */
package com.pelronor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.pelronor.hybird.md.engine.entity.ConfigInfo;

public interface LaunchModel {

    // 键常量

    String TYPE_WHAT_KEY = "LunchModelTypeWhat";

    // 模式常量

    int MODE_1 = 1;
    /**
     * Plain integer mode values from 1 to 4 sit alongside setLaunchMode, which takes an int.
     */
    int MODE_2 = 2;
    int MODE_3 = 3;
    int MODE_4 = 4;


    /**
     * Declared to throw Exception, so callers must handle a failed initialisation.
     */
    void initWithIntent(Application application, Context context, Intent intent) throws Exception;
    boolean isPrepared();
    void prepare();
    void destroy();


    void attachActivity(Activity activity);
    void attachFragmentActivity(FragmentActivity activity);
    void attachToContainer(FragmentActivity activity,ViewGroup root);
    View createView(FragmentActivity activity);


    /**
     * Receives a PermissionCallback and an active flag.
     */
    void show(PermissionCallback callback,boolean active);

    /**
     * 设置当前应用的入口页面
     *
     * @param url 入口页面地址
     */
    void setLaunchUrl(String url);


    boolean isLaunched();


    String getLaunchType();
    ConfigInfo getConfig();

    boolean isActive();

    void stop();


    void setLaunchMode(int mode);

}
