/*
 * Checks, under Robolectric, rules that utility classes keep for the jobs built on them. These
 * cover conversions between WGS-84, GCJ-02 and BD-09 coordinates, resource and BuildConfig lookups
 * by name, and permission filtering with routing of the answer. Further cases cover fallbacks and
 * empty results on unknown or missing input, and download failure reported against a local
 * MockWebServer. They also cover status-bar insets, widget path rewriting and document URI
 * resolution. Tests that change static fields save them first and restore them in finally.
 */
package com.pelronor.hybird.md.engine.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.pelronor.AppUpdateTest;
import com.pelronor.hybird.md.engine.entity.MDDownload;
import com.pelronor.hybird.md.engine.entity.WindowAnimation;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.mdmodule.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Rules the jobs rest on: coordinate transforms, resources by name, BuildConfig flags, the permission filter. */
@RunWith(RobolectricTestRunner.class)
public class EngineUtilRulesTest {

    /**
     * Supplies the save path for the download test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void coordinateTransformsGiveTheStandardOffsets() {
        // WGS-84 (39.915, 116.404) in Beijing: the published GCJ-02 and BD-09 values of that point.
        LocationConverterUtil.LatLng gcj = LocationConverterUtil.wgs84ToGcj02(new LocationConverterUtil.LatLng(39.915, 116.404));
        // A tolerance of 1e-9 degrees is about a tenth of a millimetre, so these values pin the
        // conversion exactly.
        assertEquals(39.91640428150164, gcj.getLatitude(), 1e-9);
        assertEquals(116.41024449916938, gcj.getLongitude(), 1e-9);
        LocationConverterUtil.LatLng bd = LocationConverterUtil.wgs84ToBd09(new LocationConverterUtil.LatLng(39.915, 116.404));
        LocationConverterUtil.LatLng viaGcj = LocationConverterUtil.gcj02ToBd09(gcj);
        // Converting WGS-84 straight to BD-09 must equal going through GCJ-02 first, to within
        // 1e-12.
        assertEquals(viaGcj.getLatitude(), bd.getLatitude(), 1e-12);
        assertEquals(viaGcj.getLongitude(), bd.getLongitude(), 1e-12);
        // bd09ToWgs84 undoes wgs84ToBd09 to within a metre.
        LocationConverterUtil.LatLng back = LocationConverterUtil.bd09ToWgs84(bd);
        assertEquals(39.915, back.getLatitude(), 1e-5);
        assertEquals(116.404, back.getLongitude(), 1e-5);
        // Outside China GCJ-02 is WGS-84; BD-09 still adds its own offset.
        LocationConverterUtil.LatLng london = new LocationConverterUtil.LatLng(51.5074, -0.1278);
        // A delta of 0 demands exactly the input values back, with no arithmetic applied.
        assertEquals(51.5074, LocationConverterUtil.wgs84ToGcj02(london).getLatitude(), 0);
        assertEquals(-0.1278, LocationConverterUtil.wgs84ToGcj02(london).getLongitude(), 0);
        // Near London, BD-09 still moves the latitude by more than 0.005 degrees.
        assertTrue(Math.abs(LocationConverterUtil.wgs84ToBd09(london).getLatitude() - 51.5074) > 0.005);
    }

    @Test
    public void resourcesAreFoundByNameAndKindInTheAppPackage() {
        // Each lookup resolves a name against one resource type in the app package and must equal
        // the generated R constant.
        assertEquals(R.layout.mainacitivity, MDResourcesUtil.getResLayoutID("mainacitivity"));
        assertEquals(R.anim.loading_no_anim, MDResourcesUtil.getResAnimID("loading_no_anim"));
        assertEquals(R.drawable.icon_test, MDResourcesUtil.getResDrawableID("icon_test"));
        // another kind or an unknown name: 0
        assertEquals(0, MDResourcesUtil.getResDrawableID("mainacitivity"));
        assertEquals(0, MDResourcesUtil.getResIdID("no_such_view"));
    }

    @Test
    public void buildConfigFlagsAreReadByNameFromTheAppPackage() {
        Application app = RuntimeEnvironment.getApplication();
        // Flags come back boxed, as Boolean.FALSE and the Integer 1, and an unknown name gives
        // null.
        assertEquals(Boolean.FALSE, MDBuildConfigUtil.getBuildConfigValue(app, "isIgnoreSSL"));
        assertEquals(1, MDBuildConfigUtil.getBuildConfigValue(app, "APP_TYPE"));
        assertTrue(((MDApplication) app).isShowDebug());
        assertNull(MDBuildConfigUtil.getBuildConfigValue(app, "noSuchFlag"));
        // The wrapper reports a package name that has no BuildConfig class, so even a known flag
        // gives null.
        ContextWrapper otherPackage = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "org.example.nobuildconfig";
            }
        };
        assertNull(MDBuildConfigUtil.getBuildConfigValue(otherPackage, "APP_TYPE"));
    }

    @Test
    public void onlyPermissionsNotYetGrantedAreAskedForAndTheAnswerReachesTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        // CAMERA is granted beforehand, so only the other two permissions should be asked for.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS};
        final List<String> heard = new ArrayList<>();
        PermissionUtils.PermissCheckCallback callback = new PermissionUtils.PermissCheckCallback() {
            public void noNeedPermis() { heard.add("none"); }
            public void onFail() { heard.add("fail"); }
            public void onSuccess(String[] permissArr) { heard.add(String.join(",", permissArr)); }
        };
        PermissionUtils.OnPermissionListener listener = new PermissionUtils.OnPermissionListener() {
            public void onPermissionGranted() { heard.add("granted"); }
            public void onPermissionDenied(String[] denied) { heard.add("denied " + String.join(",", denied)); }
        };
        // With a mixed list, onSuccess gets only the ungranted permissions, in input order. With
        // CAMERA alone, noNeedPermis is called. Neither call reaches the listener.
        PermissionUtils.setPermiss(app, asked, listener, callback);
        PermissionUtils.setPermiss(app, new String[]{Manifest.permission.CAMERA}, listener, callback);
        assertEquals("android.permission.RECORD_AUDIO,android.permission.READ_CONTACTS", heard.get(0));
        assertEquals("none", heard.get(1));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is asked with request code 7 for only the two missing permissions.
        PermissionUtils.requestPermissions(activity, 7, asked, listener, callback);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        String[] answered = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS};
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        PermissionUtils.onRequestPermissionsResult(activity, 8, answered, results); // another request: ignored
        // One permission granted and one denied: the listener gets onPermissionDenied with just
        // the denied one, and heard grows by exactly one entry.
        PermissionUtils.onRequestPermissionsResult(activity, 7, answered, results);
        assertEquals(3, heard.size());
        assertEquals("denied android.permission.READ_CONTACTS", heard.get(2));
    }

    @Test
    public void windowAnimationOfAnUnknownTypeOrSubtypeIsNone() {
        // An unknown type, a known type with no subtype, and a known type with an unknown subtype.
        String[][] typeAndSub = {{"reveal", "from_right"}, {"push", null}, {"push", "from_corner"}};
        // Loops over the styles from OPEN_ENTER through CLOSE_EXIT, which relies on those
        // constants being consecutive in that order.
        for (int style = MDAnimation.ANIM_STYLE_OPEN_ENTER; style <= MDAnimation.ANIM_STYLE_CLOSE_EXIT; style++) {
            for (String[] pair : typeAndSub) {
                WindowAnimation animation = new WindowAnimation();
                animation.setType(pair[0]);
                animation.setSubType(pair[1]);
                animation.setAnimationStyle(style);
                assertTrue(style + " " + pair[0], MDAnimation.createWindowAnimation(animation) instanceof AlphaAnimation);
            }
        }
    }

    @Test
    public void sizelessDrawablesAndMissingFoldersGiveNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A shape drawable created with no size gives a null bitmap.
        assertNull(MDBitmapUtil.getBitmapFromDrawable(MDBitmapUtil.createRoundCornerShapeDrawable()));
        AppUpdateTest.resetFilePaths();
        // The picture folder is absent, and deleting images from missing folders must not throw.
        assertFalse(MDFileUtil.getPicBaseFile(app).exists());
        MDFileUtil.deleteImages(app);
        MDFileUtil.deleteCompressImages(app);
    }

    @Test
    public void failedDownloadIsReportedAsAnError() throws Exception {
        MockWebServer server = new MockWebServer();
        // Two 500 responses, one for each download call.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        // Port 0 lets the server pick a free local port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        MDDownload download = new MDDownload();
        download.url = server.url("/file").toString();
        download.savePath = tmp.getRoot() + "/file.bin";
        final List<String> heard = new ArrayList<>();
        MDHttpUtil.download(RuntimeEnvironment.getApplication(), download, new RequestListener() {
            public void onSucess(Map<String, Object> headers, String body) { heard.add("success"); }
            public void onError(Map<String, Object> headers, String message) { heard.add("error"); }
            public void onProgress(int total, int current) { }
        });
        // The second download has no listener; it must still fail without throwing.
        MDHttpUtil.download(RuntimeEnvironment.getApplication(), download, null);
        // The downloads finish off the main thread, so this polls for up to 10 seconds and idles
        // the main looper so posted toasts get shown.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowToast.shownToastCount() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.shutdown();
        // Each failure shows a toast, but only the first call had a listener, so heard holds a
        // single "error" and no "success".
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("[error]", heard.toString());
    }

    @Test
    public void statusBarHelpersLeaveTheContentInsetBelowTheBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new FrameLayout(activity));
        // The content's first child must be marked fitsSystemWindows, so the content is laid out
        // below the status bar.
        MDStatusBarUtil.setTranslucentDiff(activity);
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getFitsSystemWindows());
    }

    @Test
    public void widgetPathStaysPutAndAssetUrlsLoseOnlyTheWidgetFolder() {
        // Static path settings are saved so finally can restore them for other tests.
        String widget = MDWebPathUtil.URL_PATH_WIDGET;
        boolean module = MDConstants.PATH_MODULE;
        try {
            MobActivity closed = Robolectric.buildActivity(MobActivity.class).get(); // no micro-app loader
            String first = MDWebPathUtil.getUrlNativePath(closed, "wgt://a.html", null);
            // Resolving the same URL twice gives the same path, so resolution leaves the widget
            // path as it was.
            assertEquals(first, MDWebPathUtil.getUrlNativePath(closed, "wgt://a.html", null));
            MDConstants.PATH_MODULE = true;
            MDWebPathUtil.URL_PATH_WIDGET = "file:///data/user/0/app/files/widget_main/widget/";
            assertEquals("img/a.png", MDWebPathUtil.getFileSecuremePath("file:///android_asset/widget/img/a.png"));
        } finally {
            MDWebPathUtil.URL_PATH_WIDGET = widget;
            MDConstants.PATH_MODULE = module;
        }
    }

    @Test
    public void pickedDocumentsWithIdsThatAreNoRowsGiveTheirPathOrNone() {
        Application app = RuntimeEnvironment.getApplication();
        String downloads = "com.android.providers.downloads.documents", media = "com.android.providers.media.documents";
        for (String authority : new String[]{downloads, media}) {
            ComponentName provider = new ComponentName("com.android.providers", authority);
            // Registers both authorities as document providers, so their URIs are recognised as
            // document URIs.
            shadowOf(app.getPackageManager()).addProviderIfNotPresent(provider).authority = authority;
            shadowOf(app.getPackageManager()).addIntentFilterForProvider(provider, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
        // A downloads id that starts with raw: resolves to the path that follows the prefix.
        assertEquals("/storage/emulated/0/Download/a.pdf",
                MDUriUtils.getPath(app, DocumentsContract.buildDocumentUri(downloads, "raw:/storage/emulated/0/Download/a.pdf")));
        // Ids that match no row give null, both msf:12 under downloads and document:7 under media.
        assertNull(MDUriUtils.getPath(app, DocumentsContract.buildDocumentUri(downloads, "msf:12")));
        assertNull(MDUriUtils.getPath(app, DocumentsContract.buildDocumentUri(media, "document:7")));
    }
}
