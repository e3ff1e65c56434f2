/*
 * Drives the permission and app-control actions of the root window's page by calling dispatch on
 * the object the webview registers as "mdDispatcher", just as the page's script would. Each call
 * names a module, an action, a JSON parameter string and a callback id. Each test then checks the
 * value dispatch returns, the intents Robolectric recorded as started, or the answer the engine
 * evaluates back into the webview. data parses that answer out of the last evaluated script,
 * lastStarted drains the started-intent queue so a test sees only what its own call started, and
 * install registers a package with the shadow package manager. Static state that outlives a test
 * (the webview cache, MDApplication.stack, MDConstants.apiPermissSet) is cleared or restored
 * around its use.
 */
package com.pelronor.hybird.md.engine.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.permissionx.guolindev.dialog.RationaleDialog;
import com.pelronor.JsBridge2;
import com.pelronor.hybird.md.engine.context.ActivityStack;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.SplashActivity;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Jobs B15 (permissions) and B16 (app control) through a page's "mdDispatcher". */
@RunWith(RobolectricTestRunner.class)
public class PageAppControlTest {

    MDMainActivity activity;
    Application app;
    MDWebview root;
    /**
     * The interface object of the root webview; dispatch on it runs an action as the page's script
     * would.
     */
    JsBridge2 md;

    @Before
    public void openRootWindow() {
        MDBrowserCache.removeAllCacheWebview(); // no page webview kept from an earlier test's activity
        activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        // Runs the main looper two seconds ahead so the work the activity posts while building its
        // root window is done before findWindow asks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app = activity.getApplication();
        root = activity.findWindow("root").getMainWebview();
        md = (JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher");
    }

    /** The data of the page's latest answer, which must be for callback id. */
    JSONObject data(String id) {
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest evaluated script is read, so any later answer replaces the one a test
        // wants; each test reads its answer before the next dispatch.
        String script = shadowOf(root).getLastEvaluatedJavascript();
        // An answer has the form callByMDNativie('<id>','<data>'...; head marks where the quoted
        // data argument begins.
        String head = "callByMDNativie('" + id + "','";
        assertTrue(script, script != null && script.contains(head));
        StringBuilder b = new StringBuilder();
        // Copies characters up to the first unescaped single quote, dropping each backslash and
        // keeping the character after it, so the script text '{\"code\":0}' yields {"code":0}.
        for (int i = script.indexOf(head) + head.length(); script.charAt(i) != '\''; i++) {
            b.append(script.charAt(i) == '\\' ? script.charAt(++i) : script.charAt(i));
        }
        return JSON.parseObject(b.toString());
    }

    /** The last activity started since the previous call. */
    Intent lastStarted() {
        Intent last = null;
        // getNextStartedActivity removes each intent it returns, so this loop empties the queue;
        // calling lastStarted and ignoring the result clears earlier starts before the action
        // under test.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package manager reports a package as installed only with its application info, so
        // both carry the same package name.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void checkApiPermissReportsGrantedAndDeniedPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With both location permissions granted, asking for the LOCATION type is answered with
        // code 0.
        md.dispatch("md", "checkApiPermiss", "{\"type\":[\"LOCATION\"]}", "granted");
        assertEquals(0, data("granted").getIntValue("code"));

        // CAMERA is not granted, so the answer is code -1 and permissList holds only the missing
        // permission, not the granted location ones.
        md.dispatch("md", "checkApiPermiss", "{\"type\":[\"CAMERA\",\"LOCATION\"]}", "denied");
        JSONObject denied = data("denied");
        assertEquals(-1, denied.getIntValue("code"));
        assertEquals("[\"android.permission.CAMERA\"]", denied.getJSONArray("permissList").toJSONString());

        // neither types nor permissions: nothing to ask for
        md.dispatch("md", "checkApiPermiss", "{}", "none");
        assertEquals(0, data("none").getIntValue("code"));
        // Requiring nothing is answered at once with status true, without any request to the user.
        md.dispatch("md", "requireApiPermiss", "{}", "reqNone");
        assertTrue(data("reqNone").getBooleanValue("status"));
    }

    @Test
    public void requireApiPermissRefusedShowsPermissionXsDialogThenAnswersTheDeniedList() {
        // a device's platform has the camera permission group that PermissionX's dialog names; Robolectric's has none
        PermissionGroupInfo camera = new PermissionGroupInfo();
        camera.name = "android.permission-group.CAMERA";
        camera.labelRes = android.R.string.unknownName;
        camera.icon = android.R.drawable.ic_menu_camera;
        shadowOf(app.getPackageManager()).addPermissionGroupInfo(camera);
        md.dispatch("md", "requireApiPermiss", "{\"permissList\":[\"android.permission.CAMERA\"]}", "req");
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the request instead of showing a system prompt; its request code and
        // permissions are fed back below as the user's reply.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals("[android.permission.CAMERA]", Arrays.toString(asked.requestedPermissions));
        try {
            // the user refuses
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof RationaleDialog && dialog.isShowing());
            ((RationaleDialog) dialog).getNegativeButton().performClick();
            JSONObject answer = data("req");
            assertFalse(answer.getBooleanValue("status"));
            assertEquals("[\"android.permission.CAMERA\"]", answer.getJSONArray("permissList").toJSONString());
        } finally {
            MDConstants.apiPermissSet.clear(); // the refusal is remembered in a static
        }
    }

    @Test
    public void rebootAppStartsTheLauncherInANewTaskBeforeTheProcessEnds() {
        lastStarted();
        final Intent[] startedFirst = new Intent[1];
        ActivityStack stack = MDApplication.stack;
        MDApplication.stack = new ActivityStack() {
            @Override
            public void finishAllActivities() { // the real one ends the process
                startedFirst[0] = shadowOf(activity).peekNextStartedActivity();
            }
        };
        try {
            md.dispatch("md", "rebootApp", "{}", null);
        } finally {
            // Restored in finally so later tests get the real stack even when dispatch throws.
            MDApplication.stack = stack;
        }
        assertNotNull(startedFirst[0]);
        assertEquals(SplashActivity.class.getName(), startedFirst[0].getComponent().getClassName());
        // Masking to these two bits lets the intent carry other flags without failing the check.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, startedFirst[0].getFlags() & flags);
    }

    @Test
    public void appIsInstalledAnswersFromThePackageManager() {
        install("com.example.other");
        // appIsInstalled returns its result from dispatch as the string "true" or "false", with no
        // callback.
        assertEquals("true", md.dispatch("md", "appIsInstalled", "{\"appBundle\":\"com.example.other\"}", null));
        assertEquals("false", md.dispatch("md", "appIsInstalled", "{\"appBundle\":\"com.example.absent\"}", null));
    }

    @Test
    public void openAppStartsTheOtherAppsLaunchIntent() {
        install("com.example.other");
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        // The other app needs an activity with a MAIN and LAUNCHER filter, or the package manager
        // has no launch intent to give for it.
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

        // the other app answers through this app's schemes, which reach the running window
        for (String scheme : new String[]{"yinhaitong", "mdlife"}) {
            Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://page?a=1"));
            // The manifest resolves both schemes to MDMainActivity as singleTask, so the other
            // app's reply reaches the running activity through onNewIntent instead of a new
            // instance.
            ActivityInfo to = app.getPackageManager().resolveActivity(back, 0).activityInfo;
            assertEquals(MDMainActivity.class.getName(), to.name);
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, to.launchMode);
        }
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mdlife://page?a=1")));
        assertEquals("{\"appParam\":\"page?a=1\"}", data("open").toJSONString());
    }

    @Test
    public void installAppStartsTheInstallerWithTheFileProviderUri() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        File apk = new File(app.getFilesDir(), "other.apk");
        // installApp is given the path of an existing file.
        assertTrue(apk.createNewFile());
        lastStarted();

        md.dispatch("md", "installApp", "{\"appUri\":\"" + apk.getAbsolutePath() + "\"}", null);
        Intent started = lastStarted();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The file's path under getFilesDir() becomes a content URI with the authority
        // com.pelronor.mdmodule.fileProvider and the path segment "files".
        assertEquals("content://com.pelronor.mdmodule.fileProvider/files/other.apk", started.getDataString());
        // The read grant lets the installer open the content URI, which belongs to this app.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
