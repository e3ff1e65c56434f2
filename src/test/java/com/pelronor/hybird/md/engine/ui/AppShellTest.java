package com.pelronor.hybird.md.engine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.pelronor.JsBridge2;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The shell around the pages: environment checks, foreground events, and Back. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    ActivityController<MDMainActivity> controller;
    MDMainActivity activity;
    MDWebview root;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MDMainActivity.class).setup();
        activity = controller.get();
        idle();
        root = activity.findWindow("root").getMainWebview();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void returnToForegroundWarnsOfAdbInADebugBuildAndTellsThePage() {
        JsBridge2 md = (JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher");
        md.dispatch("md", "addEventListener", "{\"name\":\"foreground\"}", "fg");
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);

        controller.pause().stop();
        controller.start().resume();
        idle();

        assertTrue(ShadowToast.showedToast("app处于adb调试下，请注意！"));
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(root).getLastEvaluatedJavascript().contains("md.callByMDNativie('fg'"));
    }

    @Test
    public void backGoesThroughTheRootHistoryThenAskedTwiceExits() {
        // a real WebView records the pages it has shown
        shadowOf(root).pushEntryToHistory("file:///android_asset/widget/index.html");
        shadowOf(root).pushEntryToHistory("file:///android_asset/widget/index.html?page=2");

        activity.onBackPressed();
        assertFalse(root.canGoBack());
        assertFalse(ShadowToast.showedToast("再按一次返回退出程序"));

        activity.onBackPressed();
        assertEquals("再按一次返回退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
