/*
 * Runs the app's update routes end to end under Robolectric, against a local HTTP server that
 * serves files from a temporary folder. setUp writes the server's update.properties and apk, makes
 * the installed app report version 1.0.0, and clears static path caches. Each test starts the
 * server, points UpdateHost at it through a system property and triggers a route. It then pumps
 * the main looper with waitFor until a dialog, toast, event or install intent appears. The host
 * records result codes in events, where 0 marks an offered update and 1 marks that nothing is
 * newer.
 */
package com.pelronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.gson.JsonParser;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import updateserver.UpdateServer;

/**
 * App update (job N2): the release route (status -> realse.apk), the gray route (/client/app/verify)
 * and the loader route (update.json -> loader.apk), against the update server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Each test gets a fresh folder, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder;
    private UpdateServer server;
    private Activity activity;
    /**
     * Result codes in arrival order; the tests read index 0 as the first answer.
     */
    private final List<Integer> events = new ArrayList<>();
    /**
     * Gives the updater the test activity, ignores onComplete and keeps only the result codes.
     */
    private final ActivityHost host = new ActivityHost() {
        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onEvent(int resultCode, String data, String callback) {
            events.add(resultCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder("server");
        // The server publishes 2.0.0, which is newer than the 1.0.0 set below, so every route
        // offers an update unless a test rewrites this file.
        write("update.properties", "version=2.0.0\napk=app.apk\nmessage=new things\nforce=false\n");
        write("app.apk", "apk bytes of 2.0.0");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Changing versionName through the shadow makes the app report 1.0.0 as its installed
        // version.
        info.versionName = "1.0.0";
        // as MDMainActivity.onCreate does
        AppGlobals.logListener = new LogForwarder();
        resetFilePaths();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Removing the property stops the next test from inheriting this test's server url.
        System.clearProperty(UpdateHost.PROPERTY);
    }

    /** MDFileUtil and FileProvider keep the paths of the first test's folders; each test has its own. */
    public static void resetFilePaths() throws Exception {
        // Only static, non-final String fields are nulled. Final fields cannot be set this way,
        // and fields of other types are left alone.
        for (Field field : MDFileUtil.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && field.getType() == String.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // sCache is FileProvider's private static map. Clearing it drops path setups built from
        // earlier tests' folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private File apkDir() {
        return MDFileUtil.getApkBaseFile(activity);
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void startServer() throws Exception {
        server = UpdateServer.start(folder);
        // url() is read only once the server is running.
        System.setProperty(UpdateHost.PROPERTY, server.url());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 15 seconds. Each pass idles the main looper so posted dialogs, toasts and
        // callbacks run, then sleeps 20 ms so background work can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    private void startRelease() {
        AppUpdater appUpdater = new AppUpdater(activity);
        // Release route: the status url built from user_app1 and 1.0.0 is the source the updater
        // queries.
        appUpdater.setSourceVersion(appUpdater.buildStatusUrl("user_app1", "1.0.0"));
        appUpdater.request(host);
    }

    private void startGray() {
        Map<String, String> headers = new HashMap<>();
        headers.put("version", "1.0.0");
        headers.put("channel", "c7");
        headers.put("ticket", "t42");
        AppUpdater appUpdater = new AppUpdater(activity);
        // Gray route: the verify url plus headers for version, channel and ticket, which the test
        // later finds as query parameters.
        appUpdater.setSourceVersion(server.url() + "/client/app/verify");
        appUpdater.setHeaders(headers);
        appUpdater.request(host);
    }

    private void startLoader() {
        UpdateManager updateManager = new UpdateManager(activity);
        // Loader route: the update url comes from the manager's own loader version url.
        updateManager.setUpdateUrl(updateManager.buildLoaderVersionUrl());
        updateManager.checkUpdate();
    }

    /** Waits for the update dialog, accepts it and returns the install intent (null if none came). */
    private Intent acceptAndDownload() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the dialog is what starts the download.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] started = new Intent[1];
        // Stops at whichever comes first: an install intent, or the fixed toast the failure tests
        // expect. In the toast case started[0] stays null.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                || "下载出错".equals(ShadowToast.getTextOfLatestToast()));
        return started[0];
    }

    private void assertInstalls(Intent intent, String apkName) throws Exception {
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The apk is shared through a content uri under the app's fileProvider authority, not as a
        // file uri.
        assertEquals("content", intent.getData().getScheme());
        assertEquals(activity.getPackageName() + ".fileProvider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/" + apkName));
        // Reading the saved file proves that the server's bytes were written, not just that the
        // installer was launched.
        byte[] got = Files.readAllBytes(new File(apkDir(), apkName).toPath());
        assertEquals("apk bytes of 2.0.0", new String(got, StandardCharsets.UTF_8));
    }

    @Test
    public void releaseRouteAsksStatusDownloadsAndInstalls() throws Exception {
        startServer();
        startRelease();
        waitFor(() -> !events.isEmpty());
        // 0 means an update was offered; noNewerVersionOffersNothing expects 1 instead.
        assertEquals(Integer.valueOf(0), events.get(0));
        // The dialog shows the message from update.properties.
        assertEquals("new things", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertInstalls(acceptAndDownload(), "realse.apk");
        // the status and download urls carry the same part of the app id
        assertTrue(server.requests.toString(), server.requests.contains("/update/app1/status?type=0&version=1.0.0"));
        assertTrue(server.requests.toString(), server.requests.contains("/update/app1/android?version=2.0.0"));
    }

    @Test
    public void grayRouteSendsVersionChannelTicketAndInstalls() throws Exception {
        startServer();
        startGray();
        assertInstalls(acceptAndDownload(), "realse.apk");
        // The verify call is the first request, made before the download.
        String verify = server.requests.get(0);
        assertTrue(verify, verify.startsWith("/client/app/verify?"));
        assertTrue(verify, verify.contains("version=1.0.0") && verify.contains("channel=c7") && verify.contains("ticket=t42"));
        assertEquals(Integer.valueOf(0), events.get(0));
    }

    @Test
    public void grayUpdateCancelledInTheDialogAnswersThePageMinus4() throws Exception {
        startServer();
        // Cached webviews are removed before and after, so this window starts fresh and leaves
        // none behind.
        MDBrowserCache.removeAllCacheWebview();
        MDMainActivity main = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        ConfigInfo config = MDConfigLoad.loadConfigInfo(main);
        // The page config gets the server url, update enabled and channel c7. The page then asks
        // for a gray update with ticket t42 through the mdDispatcher bridge, with "gray" as its
        // callback.
        config.microAppConfig = JsonParser.parseString("{\"url\":\"" + server.url()
                + "\",\"update\":true,\"android\":{\"channel\":\"c7\"}}").getAsJsonObject();
        try {
            MDWebview root = main.findWindow("root").getMainWebview();
            ((JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher"))
                    .dispatch("md", "checkGrayUpdate", "{\"ticket\":\"t42\"}", "gray");
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String answer = shadowOf(root).getLastEvaluatedJavascript();
            // The javascript answer must name the gray callback and carry code -4, escaped inside
            // a JSON string.
            assertTrue(answer, answer.contains("'gray'") && answer.contains("\\\"code\\\":-4"));
        } finally {
            // Reset in finally so that a failed assertion still leaves microAppConfig unset for
            // later tests.
            config.microAppConfig = null;
            MDBrowserCache.removeAllCacheWebview();
        }
    }

    @Test
    public void loaderRouteReadsUpdateJsonAndInstalls() throws Exception {
        startServer();
        startLoader();
        assertInstalls(acceptAndDownload(), "loader.apk");
        // The loader route's first request is the update.json fetch.
        assertTrue(server.requests.get(0), server.requests.get(0).endsWith("/LoaderVersion/Android/update.json"));
    }

    @Test
    public void everyRouteRefusesAnApkWhoseMd5DiffersFromTheServers() throws Exception {
        startServer();
        // the file changes after the server published its MD5
        write("app.apk", "tampered bytes");
        // Runs the three routes in turn. The dialog and toast shadows are reset each time so that
        // the waits see only this route's dialog and toast.
        for (Runnable route : new Runnable[]{this::startRelease, this::startGray, this::startLoader}) {
            ShadowAlertDialog.reset();
            ShadowToast.reset();
            route.run();
            // A null intent together with the fixed toast shows that the MD5 mismatch stopped the
            // install.
            assertNull(acceptAndDownload());
            assertEquals("下载出错", ShadowToast.getTextOfLatestToast());
        }
        // A refused download must leave neither apk name on disk.
        assertFalse(new File(apkDir(), "realse.apk").exists());
        assertFalse(new File(apkDir(), "loader.apk").exists());
    }

    @Test
    public void loaderRouteAcceptsAnApkWhoseMd5StartsWithZero() throws Exception {
        String content;
        int i = 0;
        // Appends a counter until the MD5 hex begins with 0. The first try is the plain text, then
        // " 2", " 3" and so on, because i is incremented inside the test.
        do {
            content = "apk bytes of 2.0.0" + (i++ == 0 ? "" : " " + i);
        } while (!hex(MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8))).startsWith("0"));
        write("app.apk", content);
        startServer();
        startLoader();
        Intent intent = acceptAndDownload();
        // An install intent shows that a digest whose hex begins with 0 still matched, so all 32
        // digits were compared.
        assertNotNull(intent);
    }

    @Test
    public void noNewerVersionOffersNothing() throws Exception {
        write("update.properties", "version=1.0.0\napk=app.apk\n");
        startServer();
        startRelease();
        waitFor(() -> !events.isEmpty());
        assertEquals(Integer.valueOf(1), events.get(0));
        startLoader();
        // Two requests are expected: the release status and the loader's update.json. The short
        // sleep and idle then give any late dialog a chance to appear before the test asserts
        // there is none.
        waitFor(() -> server.requests.size() == 2);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void statusAndDownloadUrlsTakeTheSamePartOfTheAppId() {
        AppUpdater appUpdater = new AppUpdater(activity);
        // Both urls keep only app1 from user_app1 and carry the version as a query parameter.
        assertEquals("https://app-update.example:9081/update/app1/status?type=0&version=1.0.0",
                appUpdater.buildStatusUrl("user_app1", "1.0.0"));
        assertEquals("https://app-update.example:9081/update/app1/android?version=2.0.0",
                new AppUpdater(activity).buildDownloadUrl("user_app1", "2.0.0"));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // & 0xff drops the sign and %02x keeps the leading zero, so 0x05 becomes "05" and 0xF0
            // becomes "f0".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
