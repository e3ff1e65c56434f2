package com.pelronor.hybird.md.engine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelronor.JsBridge;
import com.pelronor.RequestPermissionDialog;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDFragmentManager;
import com.pelronor.hybird.md.engine.window.MDWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start as a phone runs it, with Robolectric as the host: it creates MDApplication from the
 * manifest, starts the launcher SplashActivity, the user agrees to the privacy note, the host follows
 * the activities started and fires the page-finished callback a real WebView would fire. Run alone
 * (see README) it prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStartTest.ScriptWebView.class)
public class AppStartTest {

    /** Keeps the scripts a WebView is asked to run. */
    @Implements(WebView.class)
    public static class ScriptWebView extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The webview cache outlives the activity: the next test starts without this one's pages. */
    @After
    public void clearWebviews() {
        MDBrowserCache.removeAllCacheWebview();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the activity starts another, which it returns. */
    static Intent nextStarted(Application app) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void startShowsTheRootPageWithTheBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // granted at install, as the host's settings would have them
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_VISUAL_USER_SELECTED", "android.permission.READ_PHONE_STATE");

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        RequestPermissionDialog privacy = (RequestPermissionDialog) ShadowDialog.getLatestDialog();
        privacy.findViewById(MDResourcesUtil.getResIdID("goto_settings")).performClick();

        Intent main = nextStarted(app);
        assertNotNull(main);
        assertEquals(MDMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MDMainActivity activity = Robolectric.buildActivity(MDMainActivity.class, main).setup().get();
        // the splash covers the main screen until its page has loaded
        Intent coverIntent = nextStarted(app);
        assertTrue(coverIntent.getBooleanExtra("isTem", false));
        Activity cover = Robolectric.buildActivity(SplashActivity.class, coverIntent).setup().get();
        idle(2000);
        MDFragmentManager fm = activity.getMdFragmentManager();
        MDWindow root = fm.findWindowFragment("root");
        MDWebview webview = root.getMainWebview();
        String url = shadowOf(webview).getLastLoadedUrl();
        WebViewClient client = shadowOf(webview).getWebViewClient();
        client.onPageStarted(webview, url, null);
        client.onPageFinished(webview, url);
        boolean bridge = ((ScriptWebView) Shadow.extract(webview)).scripts.contains(JsBridge.bridgeScript);
        idle(500);

        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("top window: " + fm.getTopWindowFragment().getMainWebview().getName());
        System.out.println("root page: " + url);
        System.out.println("bridge injected: " + bridge);
        System.out.println("splash cover closed: " + cover.isFinishing());
        assertEquals("file:///android_asset/widget/index.html", url);
        assertTrue(bridge);
        assertTrue(cover.isFinishing());
    }
}
