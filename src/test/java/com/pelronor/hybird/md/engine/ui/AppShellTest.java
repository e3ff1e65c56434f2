/*
 * Checks MDMainActivity's behaviour around its pages under Robolectric, with the ScriptWebView
 * shadow recording each script the WebViews run. start registers a fake accelerometer, builds and
 * resumes the activity, and fetches the root window's WebView. Most tests register a page listener
 * through the mdDispatcher bridge, then drive a lifecycle, sensor, broadcast or layout event, and
 * look for the matching md.callByMDNativie call among the evaluated scripts. Tests that change the
 * shared config restore it in finally, and the WebView cache is cleared after every test.
 */
package com.pelronor.hybird.md.engine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.pelronor.hybird.md.engine.entity.AppSetting;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;

import com.pelronor.AppUpdateTest;
import com.pelronor.JsBridge2;
import com.pelronor.WidgetManager;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The shell around the pages: environment checks, foreground events, and Back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStartTest.ScriptWebView.class)
public class AppShellTest {

    /**
     * Kept so tests can pause, stop, resume and destroy the same activity.
     */
    ActivityController<MDMainActivity> controller;
    MDMainActivity activity;
    MDWebview root;

    /**
     * A fake accelerometer; start adds it to the SensorManager before the activity is built.
     */
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void start() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(accelerometer);
        controller = Robolectric.buildActivity(MDMainActivity.class).setup();
        activity = controller.get();
        // Lets the work posted at startup run, so the root window exists before it is looked up.
        idle();
        root = activity.findWindow("root").getMainWebview();
    }

    /** The webview cache outlives the activity: the next test starts without this one's pages. */
    @After
    public void clearWebviews() {
        MDBrowserCache.removeAllCacheWebview();
    }

    static void idle() {
        // Two seconds of main-looper time covers the delays posted by the activity and the bridge
        // in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void returnToForegroundWarnsOfAdbInADebugBuildAndTellsThePage() {
        JsBridge2 md = (JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher");
        // "fg" is the callback name the page is later called back with, as
        // md.callByMDNativie('fg', ...).
        md.dispatch("md", "addEventListener", "{\"name\":\"foreground\"}", "fg");
        // Turns adb on in settings so that the foreground check finds it enabled.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);

        // A full pause and stop, then start and resume, reproduces leaving the app and coming back
        // to it.
        controller.pause().stop();
        controller.start().resume();
        idle();

        assertTrue(ShadowToast.showedToast("app处于adb调试下，请注意！"));
        // The adb toast is only a warning: the activity keeps running.
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(root).getLastEvaluatedJavascript().contains("md.callByMDNativie('fg'"));
    }

    @Test
    public void backGoesThroughTheRootHistoryThenAskedTwiceExits() {
        // a real WebView records the pages it has shown
        shadowOf(root).pushEntryToHistory("file:///android_asset/widget/index.html");
        // Two entries put the root one page deep, so exactly one step back is possible.
        shadowOf(root).pushEntryToHistory("file:///android_asset/widget/index.html?page=2");

        // The first Back uses up that history step and shows no exit prompt.
        activity.onBackPressed();
        assertFalse(root.canGoBack());
        assertFalse(ShadowToast.showedToast("再按一次返回退出程序"));

        // With no history left, Back shows the exit prompt but does not finish the activity.
        activity.onBackPressed();
        assertEquals("再按一次返回退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The third Back follows at once, with no looper time advanced in between, and finishes
        // the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageHearsAShakeAndGoingOffline() {
        JsBridge2 md = (JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher");
        md.dispatch("md", "addEventListener", "{\"name\":\"shake\"}", "sh");
        md.dispatch("md", "addEventListener", "{\"name\":\"offline\"}", "off");

        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // An x acceleration of 30 with gravity on z is a strong sideways jolt, which the test
        // expects to count as a shake.
        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{30f, 0f, 9.8f}).build();
        shadowOf(sm).sendSensorEventToListeners(event);
        idle();
        assertTrue(shadowOf(root).getLastEvaluatedJavascript().contains("md.callByMDNativie('sh'"));

        // Clearing the active network and sending the connectivity broadcast tells the activity
        // the device went offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Searches all recorded scripts rather than only the last one, since other scripts may run
        // after the offline callback.
        assertTrue(String.join("\n", ((AppStartTest.ScriptWebView) Shadow.extract(root)).scripts).contains("md.callByMDNativie('off'"));
    }

    @Test
    public void startAndResumeWithAConfigWithoutAppSettingGoOn() {
        // The test relies on loadConfigInfo returning the config the activity reads, so nulling
        // appSetting here is seen by it; finally puts it back for the other tests.
        ConfigInfo config = MDConfigLoad.loadConfigInfo(activity);
        AppSetting setting = config.appSetting;
        config.appSetting = null;
        try {
            controller.pause().resume();
            idle();
            assertFalse(activity.isFinishing());
            // Clearing the cache makes the second activity build its own root window, which must
            // still load the default page.
            MDBrowserCache.removeAllCacheWebview();
            MDMainActivity second = Robolectric.buildActivity(MDMainActivity.class).setup().get();
            idle();
            assertEquals("file:///android_asset/widget/index.html",
                    shadowOf(second.findWindow("root").getMainWebview()).getLastLoadedUrl());
        } finally {
            config.appSetting = setting;
        }
    }

    @Test
    public void deviceOutsideTheWhitelistIsStoppedWhenThePageHasLoaded() {
        // The only listed device is another one, so this device falls outside the whitelist.
        JsonArray whitelist = new JsonArray();
        whitelist.add("another-device");
        MDConfigLoad.loadConfigInfo(activity).appSetting.whitelist = whitelist;
        try {
            // This local broadcast stands for the root page finishing its load, which is when the
            // whitelist is checked.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.pelronor.html.loadingfinish"));
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("本手机没有该APP的使用权限", shadowOf(dialog).getMessage().toString());
        } finally {
            MDConfigLoad.loadConfigInfo(activity).appSetting.whitelist = null;
        }
    }

    @Test
    public void keyboardEventsReachTheActivityThatReplacedADestroyedOne() {
        JsBridge2 md = (JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher");
        md.dispatch("md", "addEventListener", "{\"name\":\"keyboardhide\"}", "kb0");
        // The first activity is destroyed and a new one is built; only "kb", registered on the new
        // page, must be called.
        controller.pause().stop().destroy();
        MDBrowserCache.removeAllCacheWebview();
        // start rebuilds the controller, the activity and root, and adds the sensor again.
        start();
        md = (JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher");
        md.dispatch("md", "addEventListener", "{\"name\":\"keyboardhide\"}", "kb");
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
        assertTrue(shadowOf(root).getLastEvaluatedJavascript().contains("md.callByMDNativie('kb'"));
    }

    @Test
    public void preparingTheWidgetWithCoverClearsTheExtractedOneOfTheSameVersion() throws Exception {
        // A config.json for widget version 9.9.9 whose appInfo.version equals the package version;
        // prepareWidget with cover set to true must delete it.
        File config = new File(MDFileUtil.getRealseWidgetPath(activity, "9.9.9"), "config.json");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("{\"appInfo\":{\"version\":\"" + MDResourcesUtil.getPackageVersion() + "\"}}").getBytes());
        WidgetManager.prepareWidget(activity, "9.9.9", true);
        AppUpdateTest.resetFilePaths();
        assertFalse(config.exists());
    }
}
