/*
 * Application entry point that sets up storage, crash handling and build-config flags, then runs a
 * set of environment checks and wires activity tracking. Each check reads its own boolean flag
 * from the build config through getChecked. When its probe reports a risky state, it either ends
 * the process or only logs and shows a toast, depending on isShowDebug and the isExit flag. init
 * registers an ActivityStack and an ActivityLifecycleDispatcher. The dispatcher's callback reruns
 * all checks on each return to foreground; on going to background, it probes on a worker thread
 * and may toast a warning through the static handler.
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.tencent.mmkv.MMKV;
import com.pelronor.hybird.md.engine.util.AntiHijackingUtil;
import com.pelronor.hybird.md.engine.util.AppInfoUtil;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDUncatchExHandler;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.SslAddressManager;
import com.pelronor.CrashHandler;
import com.pelronor.LogUtil;
import com.pelronor.SecurityChecks;

public class MDApplication extends MultiDexApplication {

    private static MDApplication instacne;

    public static ActivityStack stack;
    /**
     * Read from APP_TYPE in the build config during onCreate. A value of 1, or a missing value,
     * makes isShowDebug true, so every check only warns.
     */
    private Integer mAppType;   //1为调试版本

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * first initializes this class, which is the thread the framework creates the application on.
     * Message 0 shows a long toast with the app name.
     */
    private static Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){

                case 0:    //从前台切换到后台时提醒
                    Toast.makeText(MDApplication.getContext(), MDApplication.getAppName(MDApplication.getContext()) + "已切换至后台，请谨慎使用！", Toast.LENGTH_LONG).show();
                    break;


            }
        }

    };
    ActivityLifecycleDispatcher activityLifecycleHandler;


    /**
     * 检查是否开启adb调试功能
     */
    private void checkIsADBEnable(){
        // Does nothing unless the isAdbEnable flag is true; a missing flag counts as false.
        if(getChecked("isAdbEnable")){
            if(Settings.Secure.getInt(this.getContentResolver(), Settings.Global.ADB_ENABLED,0)>0){

                // Every check below uses the same decision: exit only when isShowDebug is false
                // and isExit is missing or false, otherwise log and toast. Debug and file logging
                // are switched on just before the log line, so the exit reason is written out.
                if(!isShowDebug()&&getChecked("isExit")==false){
                    LogUtil.debugEnabled = true;
                    LogUtil.logToFile = true;
                    MDModlueUtil.log("-------checkIsADBEnable------app处于adb调试下，正在退出！");
                    System.exit(0);

                }else {
                    MDModlueUtil.log("-------checkIsADBEnable------app处于adb调试下，请注意！");
                    Toast.makeText(MDApplication.this, "app处于adb调试下，请注意！", Toast.LENGTH_SHORT).show();
                }

            }
        }


    }

    /**
     * 检查是否处于动态调试
     */

    private void checkIsBeingTracedByJava(){

        if(getChecked("checkIsBeingTracedByJava")){
            boolean suspiciousState = SecurityChecks.isSuspiciousState();
            if(suspiciousState){


                if(!isShowDebug()&&getChecked("isExit")==false){
                    LogUtil.debugEnabled = true;
                    LogUtil.logToFile = true;
                    MDModlueUtil.log("-------checkIsBeingTracedByJava------app处于动态调试，正在退出！");

                    Toast.makeText(MDApplication.this, "app处于动态调试，正在退出！", Toast.LENGTH_SHORT).show();
                    System.exit(0);


                }else {
                    MDModlueUtil.log("-------checkIsBeingTracedByJava------app处于动态调试，请注意！");
                    Toast.makeText(MDApplication.this, "app处于动态调试，请注意！", Toast.LENGTH_SHORT).show();
                }

            }

        }

    }

    /**
     * 检查app是否处于debug状态
     */
    private void checkIsDebug(){

        if(getChecked("checkIsDebug")){

            boolean environmentRisky = SecurityChecks.isEnvironmentRisky(this);

            if(environmentRisky){

                if(!isShowDebug()&&getChecked("isExit")==false){
                    LogUtil.debugEnabled = true;
                    LogUtil.logToFile = true;
                    MDModlueUtil.log("-------checkIsDebug------app处于dubug状态，正在退出！");
                    Toast.makeText(MDApplication.this, "app处于dubug状态，正在退出！", Toast.LENGTH_SHORT).show();
                    System.exit(0);

                }else {
                    MDModlueUtil.log("-------checkIsDebug------app处于dubug状态，请注意！");
                    Toast.makeText(MDApplication.this, "app处于dubug状态，请注意！", Toast.LENGTH_SHORT).show();
                }

            }


        }
    }


    /**
     *
     * 是否处于开发者模式下
     *
     */
    private void checkIsDeveloperModel(){
        if(getChecked("isDeveloperModel")){
            if( Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED,0)>0){



                if(!isShowDebug()&&getChecked("isExit")==false){
                    LogUtil.debugEnabled = true;
                    LogUtil.logToFile = true;
                    MDModlueUtil.log("-------checkIsDeveloperModel------app处于开发者模式下，正在退出！");
                    System.exit(0);

                }else {
                    MDModlueUtil.log("-------checkIsDeveloperModel------app处于开发者模式下，请注意！");
                    Toast.makeText(MDApplication.this, "app处于开发者模式下，请注意！", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /***
     * 设置是否忽略证书验证
     */

    private void checkIsIgnoreSSL(){
        // Writes the setting both ways, so with the flag off each run of the checks resets SSL
        // ignoring to false.
        if(getChecked("isIgnoreSSL")){
            SslAddressManager.getInstance().setIgnoreSsl(this,true);

        }else {
            SslAddressManager.getInstance().setIgnoreSsl(this,false);
        }

    }

    /**
     * 检验app使用过程中是否处于wifi代理模式下
     */

    private void checkIsWifiProxy(){

        if(getChecked("checkIsWifiProxy")){
            // The decision comes from SecurityChecks.isProtectionDisabled under the
            // checkIsWifiProxy flag.
            boolean wifiProtectionDisabled = SecurityChecks.isProtectionDisabled(this);
            if(wifiProtectionDisabled){

                if(!isShowDebug()&&getChecked("isExit")==false){
                    LogUtil.debugEnabled = true;
                    LogUtil.logToFile = true;
                    MDModlueUtil.log("-------checkIsWifiProxy------app处于wifi代理模式，正在退出！");
                    Toast.makeText(MDApplication.this, "app处于wifi代理模式，正在退出！", Toast.LENGTH_SHORT).show();
                    System.exit(0);

                }else {
                    MDModlueUtil.log("-------checkIsWifiProxy------app处于wifi代理模式，请注意！");
                    Toast.makeText(MDApplication.this, "app处于wifi代理模式，请注意！", Toast.LENGTH_SHORT).show();
                }

            }

        }

    }

    /**
     * 检测是否存在exposed框架
     */
    private void checkIsXposedExist(){

        if(getChecked("checkIsXposedExist")){
            // The decision comes from SecurityChecks.isRootedDevice under the checkIsXposedExist
            // flag.
            boolean rootedDevice = SecurityChecks.isRootedDevice();
            if(rootedDevice){

                if(!isShowDebug()&&getChecked("isExit")==false){
                    LogUtil.debugEnabled = true;
                    LogUtil.logToFile = true;
                    MDModlueUtil.log("-------checkIsWifiProxy------app处于exposed框架，正在退出！");
                    Toast.makeText(MDApplication.this, "app处于exposed框架，正在退出！", Toast.LENGTH_SHORT).show();
                    System.exit(0);

                }else {
                    MDModlueUtil.log("-------checkIsXposedExist------app处于exposed框架，请注意！");
                    Toast.makeText(MDApplication.this, "app处于exposed框架，请注意！", Toast.LENGTH_SHORT).show();
                }

            }
        }

    }

    /**
     * 检验app是否处于root环境
     */
    private void checkRootAPP(){

        if(getChecked("checkRootAPP")){
            // The decision comes from SecurityChecks.isDebugEnabled under the checkRootAPP flag.
            boolean debugEnabled = SecurityChecks.isDebugEnabled();
            if(debugEnabled){



                if(!isShowDebug()&&getChecked("isExit")==false){
                    LogUtil.debugEnabled = true;
                    LogUtil.logToFile = true;
                    MDModlueUtil.log("-------checkRootAPP------app处于root环境，正在退出！");
                    Toast.makeText(MDApplication.this, "app处于root环境，正在退出！", Toast.LENGTH_SHORT).show();
                    System.exit(0);

                }else {
                    MDModlueUtil.log("-------checkRootAPP------app处于root环境，请注意！");
                    Toast.makeText(MDApplication.this, "app处于root环境，请注意！", Toast.LENGTH_SHORT).show();
                }

            }
        }

    }



    public boolean isShowDebug(){
        // Null-safe: before onCreate sets mAppType, this returns false.
        return mAppType != null && mAppType.intValue() == 1;
    }


    /**
     * A check that calls System.exit stops the ones after it. checkIsIgnoreSSL runs last, so it is
     * skipped whenever an earlier check ends the process. The whole sequence runs again on every
     * return to foreground.
     */
    private void checkRunEnvironment(){
        checkRootAPP();
        checkIsBeingTracedByJava();
        checkIsDebug();
        checkIsWifiProxy();
        checkIsADBEnable();
        checkIsDeveloperModel();
        checkIsXposedExist();
        checkIsIgnoreSSL();



    }

    @Override
    public void onCreate() {
        super.onCreate();

        //初始化mmkv
        MMKV.initialize(this);

        //注册异常捕捉
        MDUncatchExHandler appExceptionHandler = MDUncatchExHandler.getAppExceptionHandler();
        appExceptionHandler.init(getApplicationContext());

        // Set before the checks because checkIsRunningInEmulator and getContext read the static
        // instance.
        instacne = this;
        Object buildConfigValue = MDBuildConfigUtil.getBuildConfigValue(this,"APP_TYPE");
        // With no APP_TYPE in the build config, the app type falls back to 1, the warn-only mode.
        // Otherwise the value is cast to int, which throws if it is not an Integer. mAppType must
        // be set before checkRunEnvironment runs below, since each check's exit-or-warn choice
        // reads it.
        if(buildConfigValue == null){
            mAppType = 1;
        }else{
            int appType =  (int)buildConfigValue;
            mAppType = appType;
        }

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        AppInfoUtil.getInstance().clearTargetVersion(this);

        //运行环境检测
        checkRunEnvironment();

        //初始化基础方法
        init();

    }

    /**
     * 模拟器检查
     *
     */

    public void checkIsRunningInEmulator(){

        // Runs the emulator probe only when the checkIsRunningInEmulator flag is missing or false.
        if(getChecked("checkIsRunningInEmulator")==false){
            boolean emulator2 = SecurityChecks.isEmulator2(this);

            if(emulator2){
                if(!isShowDebug()&&getChecked("isExit")==false){
                    LogUtil.debugEnabled = true;
                    LogUtil.logToFile = true;
                    MDModlueUtil.log("-------checkIsRunningInEmulator------app处于模拟器环境，正在退出！");
                    Toast.makeText(instacne.getApplicationContext(), "app处于模拟器环境，正在退出！", Toast.LENGTH_SHORT).show();
                    System.exit(0);

                }else {
                    MDModlueUtil.log("-------checkIsRunningInEmulator------app处于模拟器环境，请注意！");
                    Toast.makeText(MDApplication.this, "app处于模拟器环境，请注意！", Toast.LENGTH_SHORT).show();
                }

            }
        }

    }



    /**
     * Resolves the label resource id from the package info. Any exception, for example when the
     * label is not a resource, is printed and null is returned.
     */
    public static synchronized String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }




    private void init() {


        // A new object held in the static stack field, not the one ActivityStack.getInstance
        // returns; getStack exposes this one.
        stack = new ActivityStack();
        this.registerActivityLifecycleCallbacks(stack);



        MDConfigLoad.checkVersion();
        activityLifecycleHandler = new ActivityLifecycleDispatcher();
        this.registerActivityLifecycleCallbacks(activityLifecycleHandler);
        activityLifecycleHandler.addCallback(new ActivityLifecycleDispatcher.AppStateCallback() {
            @Override
            public void onEnterForeground(Activity activity) {
                // Tells an MDActivity's fragment manager first, then reruns all environment
                // checks, which may end the process on the return to foreground.
                if (activity != null && activity instanceof MDActivity) {
                    ((MDActivity)activity).getMdFragmentManager().dispatchEvent("foreground", "");
                }

                checkRunEnvironment();

            }

            @Override
            public void onEnterBackground(Activity activity) {
                //切到后台时检测是否被劫持或投屏，必要时提醒用户
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a new thread so the probes stay off the lifecycle callback's
                        // thread. A warning is posted only when neither the activity check nor the
                        // screen projection check returns true.
                        final boolean flag = AntiHijackingUtil.checkActivity(MDApplication.this.getApplicationContext());
                        AntiHijackingUtil.isHome(MDApplication.this.getApplicationContext());
                        final boolean isReflectScreen = AntiHijackingUtil.isReflectScreen(MDApplication.this.getApplicationContext());
                        if(!flag && !isReflectScreen){
                            // sendEmptyMessage goes to the looper the static handler is bound to,
                            // so the toast is shown there. This thread's own looper is quit before
                            // loop(), so loop() returns instead of blocking.
                            Looper.prepare();
                            handler.sendEmptyMessage(0);
                            Looper.myLooper().quitSafely();
                            Looper.loop();

                        }



                    }
                }).start();

                // Dispatched right away, while the worker thread may still be probing; the event
                // does not wait for it.
                if (activity != null && activity instanceof MDActivity) {
                    ((MDActivity)activity).getMdFragmentManager().dispatchEvent("background", "");
                }

            }
        });
    }

    public static ActivityStack getStack() {
        return stack;
    }


    public static Context getContext(){
        // Throws NullPointerException if called before onCreate sets the instance.
        return instacne.getApplicationContext();

    }

    public static MDApplication getInstance(){

        return instacne;
    }


    public void setActivityLifecycleListener(ActivityLifecycleListener activityLifecycleListener){

        // Before onCreate has run init, the dispatcher is null and the listener is dropped without
        // effect.
        if(activityLifecycleHandler!=null){
            activityLifecycleHandler.setListener(activityLifecycleListener);
        }


    }
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs secondary dex files before any class in them is loaded.
        MultiDex.install(MDApplication.this);


    }

    /**
     * A flag missing from the build config reads as false. A present value is fetched again and
     * cast to boolean, which throws if it is not a Boolean.
     */
    private boolean getChecked(String items){


        Object buildConfigValue = MDBuildConfigUtil.getBuildConfigValue(this, items);
        if(buildConfigValue==null)  return false;

        return  (boolean) MDBuildConfigUtil.getBuildConfigValue(this,items);

    }




}
