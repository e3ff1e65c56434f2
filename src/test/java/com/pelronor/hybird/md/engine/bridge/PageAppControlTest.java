package com.pelronor.hybird.md.engine.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelronor.JsBridge2;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** Jobs B15 (permissions) and B16 (app control) through a page's "mdDispatcher". */
@RunWith(RobolectricTestRunner.class)
public class PageAppControlTest {

    MDMainActivity activity;
    Application app;
    MDWebview root;
    JsBridge2 md;

    @Before
    public void openRootWindow() {
        MDBrowserCache.removeAllCacheWebview(); // no page webview kept from an earlier test's activity
        activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app = activity.getApplication();
        root = activity.findWindow("root").getMainWebview();
        md = (JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher");
    }

    /** The data of the page's latest answer, which must be for callback id. */
    JSONObject data(String id) {
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(root).getLastEvaluatedJavascript();
        String head = "callByMDNativie('" + id + "','";
        assertTrue(script, script != null && script.contains(head));
        StringBuilder b = new StringBuilder();
        for (int i = script.indexOf(head) + head.length(); script.charAt(i) != '\''; i++) {
            b.append(script.charAt(i) == '\\' ? script.charAt(++i) : script.charAt(i));
        }
        return JSON.parseObject(b.toString());
    }

    /** The last activity started since the previous call. */
    Intent lastStarted() {
        Intent last = null;
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void checkApiPermissReportsGrantedAndDeniedPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        md.dispatch("md", "checkApiPermiss", "{\"type\":[\"LOCATION\"]}", "granted");
        assertEquals(0, data("granted").getIntValue("code"));

        md.dispatch("md", "checkApiPermiss", "{\"type\":[\"CAMERA\",\"LOCATION\"]}", "denied");
        JSONObject denied = data("denied");
        assertEquals(-1, denied.getIntValue("code"));
        assertEquals("[\"android.permission.CAMERA\"]", denied.getJSONArray("permissList").toJSONString());
    }

    @Test
    public void appIsInstalledAnswersFromThePackageManager() {
        install("com.example.other");
        assertEquals("true", md.dispatch("md", "appIsInstalled", "{\"appBundle\":\"com.example.other\"}", null));
        assertEquals("false", md.dispatch("md", "appIsInstalled", "{\"appBundle\":\"com.example.absent\"}", null));
    }

    @Test
    public void openAppStartsTheOtherAppsLaunchIntent() {
        install("com.example.other");
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        lastStarted();

        md.dispatch("md", "openApp", "{\"appBundle\":\"com.example.other\"}", "open");
        Intent started = lastStarted();
        assertNotNull(started);
        assertEquals(main, started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void installAppStartsTheInstallerWithTheFileProviderUri() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        File apk = new File(app.getFilesDir(), "other.apk");
        assertTrue(apk.createNewFile());
        lastStarted();

        md.dispatch("md", "installApp", "{\"appUri\":\"" + apk.getAbsolutePath() + "\"}", null);
        Intent started = lastStarted();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals("content://com.pelronor.mdmodule.fileProvider/files/other.apk", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
