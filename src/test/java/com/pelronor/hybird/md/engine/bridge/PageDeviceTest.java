/*
 * Exercises the device id, location, coordinate conversion, app icon and address actions through
 * the root window's "mdDispatcher" interface. Setup gives the package a signing certificate and
 * calls start, which clears the static webview cache and builds a fresh MDMainActivity. start is
 * called again in the middle of a test to check what outlives a restart. Answers can come from
 * other threads, so answer polls the main looper and the last evaluated script until one for the
 * callback id appears or the wait runs out. data wraps answer with a ten-second limit and fails
 * when nothing comes. fix builds the GPS fixes fed to the shadow LocationManager.
 */
package com.pelronor.hybird.md.engine.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import geocoderserver.GeocoderServer;

/** Jobs B9 (device id) and B10 (location, coordinate conversion, address) through a page's "mdDispatcher". */
@RunWith(RobolectricTestRunner.class)
public class PageDeviceTest {

    Context app;
    MDWebview root;
    JsBridge2 md;
    /**
     * The script answer returned last, compared by identity: a newly evaluated script counts as
     * new even with equal text, and one already returned is never returned twice.
     */
    String lastSeen;

    @Before
    public void openRootWindow() {
        app = RuntimeEnvironment.getApplication();
        // An installed app is signed; the prefs cipher is keyed on the signing certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("test-signing-certificate-0123456789abcdef".getBytes())};
        start();
    }

    /** Starts the app's main activity as a new start would: no page webview kept from before. */
    void start() {
        // Clearing the cache first makes the new activity build its own webview, so root and md
        // below belong to it.
        MDBrowserCache.removeAllCacheWebview();
        MDMainActivity activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        root = activity.findWindow("root").getMainWebview();
        md = (JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher");
    }

    /** The next data the page gets for callback id, waiting up to waitMs for it; null when none comes. */
    String answer(String id, long waitMs) throws InterruptedException {
        String head = "callByMDNativie('" + id + "','";
        // The deadline is wall-clock time, since answers made on background threads are not driven
        // by the paused main looper.
        long end = System.currentTimeMillis() + waitMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(root).getLastEvaluatedJavascript();
            // Taking a script only when it differs from lastSeen lets the same callback id, such
            // as "loc", be read once for each answer it gets.
            if (script != lastSeen && script != null && script.contains(head)) {
                lastSeen = script;
                StringBuilder b = new StringBuilder();
                // Same unescaping as in the other page tests: a backslash is dropped and the
                // character after it kept, up to the closing single quote.
                for (int i = script.indexOf(head) + head.length(); script.charAt(i) != '\''; i++) {
                    b.append(script.charAt(i) == '\\' ? script.charAt(++i) : script.charAt(i));
                }
                return b.toString();
            }
            // Sleeping between idles gives background threads time to post their answer to the
            // main looper.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // Null after the deadline lets a test prove that no new answer came.
        return null;
    }

    JSONObject data(String id) throws InterruptedException {
        String data = answer(id, 10000);
        if (data == null) fail("no answer for " + id);
        return JSON.parseObject(data);
    }

    @Test
    public void deviceIdIsStableAcrossCallsAndStartsAndChangesOnReset() throws Exception {
        // The device id actions are run with external storage write access granted.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        md.dispatch("md", "getDeviceIdAsync", null, "d1");
        String id = data("d1").getString("deviceId");
        assertNotNull(id);
        md.dispatch("md", "getDeviceIdAsync", null, "d2");
        assertEquals(id, data("d2").getString("deviceId"));

        // A fresh activity and webview still return the first id, so the id is kept outside both.
        start();
        md.dispatch("md", "getDeviceIdAsync", null, "d3");
        assertEquals(id, data("d3").getString("deviceId"));

        // Reset makes a new id, and later reads return that new id.
        md.dispatch("md", "resetDeviceIdAsync", null, "d4");
        String reset = data("d4").getString("deviceId");
        assertNotEquals(id, reset);
        md.dispatch("md", "getDeviceIdAsync", null, "d5");
        assertEquals(reset, data("d5").getString("deviceId"));

        // Without READ_PHONE_STATE the IMEI is refused: deviceId falls back instead of throwing.
        md.dispatch("md", "deviceId", null, "d6");
    }

    @Test
    public void startLocationSendsEachFixUntilStopLocation() throws Exception {
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // autoStop false keeps updates coming after the first fix, so each later fix is sent under
        // the same callback id.
        md.dispatch("md", "startLocation", "{\"autoStop\":false}", "loc");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(lm).simulateLocation(fix(31.2304, 121.4737));
        JSONObject first = data("loc");
        assertEquals(31.2304, first.getDoubleValue("latitude"), 1e-9);
        assertEquals(121.4737, first.getDoubleValue("longitude"), 1e-9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the least time between updates
        shadowOf(lm).simulateLocation(fix(31.24, 121.48));
        assertEquals(31.24, data("loc").getDoubleValue("latitude"), 1e-9);

        // stopLocation takes no callback id and sends no answer.
        md.dispatch("md", "stopLocation", null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(lm).simulateLocation(fix(30.0, 120.0));
        // lastSeen still holds the second fix's script, so only a new answer for "loc" within 300
        // ms would be returned here.
        assertEquals(null, answer("loc", 300));
    }

    @Test
    public void getLastKnownLocationWithoutAnyFixAnswersNoLocation() throws Exception {
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        md.dispatch("md", "getLastKnownLocation", "{}", "last");
        // No fix was ever simulated, so there is no last known location and the answer carries
        // code -1.
        assertEquals(-1, data("last").getIntValue("code"));
    }

    @Test
    public void getAppIconSavesAnAdaptiveIcon() throws Exception {
        // 108 by 108 pixels is the size of an adaptive icon layer; the same bitmap serves as both
        // background and foreground.
        Bitmap layer = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
        // Maps the app's icon resource to an adaptive icon, so getAppIcon must draw that kind of
        // drawable into an image.
        shadowOf(app.getPackageManager()).addDrawableResolution(app.getPackageName(), app.getApplicationInfo().icon,
                new AdaptiveIconDrawable(new BitmapDrawable(app.getResources(), layer), new BitmapDrawable(app.getResources(), layer)));
        md.dispatch("md", "getAppIcon", null, "icon");
        // The answer's url is a file path; a non-empty file shows the icon was written out.
        assertTrue(new File(data("icon").getString("url")).length() > 0);
    }

    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix is
        // dated as current.
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void bd09ToWgs84ConvertsAKnownPoint() throws Exception {
        // BD-09 (39.915, 116.404) is GCJ-02 (39.90865673957631, 116.39762729119315), i.e. WGS-84 below.
        md.dispatch("md", "bd09ToWgs84", "{\"lat\":39.915,\"lon\":116.404}", "bd");
        JSONObject wgs = data("bd");
        // A tolerance of 1e-7 degrees allows only tiny floating-point differences in the two-step
        // conversion.
        assertEquals(39.907253214522164, wgs.getDoubleValue("WGS84lat"), 1e-7);
        assertEquals(116.3913836995125, wgs.getDoubleValue("WGS84lon"), 1e-7);
    }

    @Test
    public void getAddressAsksTheGeocoderSetByProperty() throws Exception {
        GeocoderServer server = GeocoderServer.start();
        // The address action reads its geocoder URL from this property, so it asks the local
        // server.
        System.setProperty("md.geocoder.url", server.url());
        try {
            shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            md.dispatch("md", "getAddress", "{\"latitude\":39.9042,\"longitude\":116.4074}", "addr");
            JSONObject address = data("addr");
            // The server records each query as "latitude,longitude", built from the two parameters
            // the page sent.
            assertEquals("39.9042,116.4074", server.requests.get(0));
            assertTrue(address.getString("address"), address.getString("address").contains("39.9N 116.4E"));
            assertEquals("UTM zone 50N", address.getJSONObject("component").getString("country"));

            // without coordinates the service answers an error, which reaches the page as one
            md.dispatch("md", "getAddress", "{}", "noaddr");
            String script = null;
            // Polls up to ten seconds for any script naming the callback "noaddr"; the script's
            // text is checked here directly, without answer and lastSeen.
            for (long end = System.currentTimeMillis() + 10000; script == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
                script = shadowOf(root).getLastEvaluatedJavascript();
                script = script.contains("callByMDNativie('noaddr'") ? script : null;
            }
            assertNotNull("no answer for noaddr", script);
            // The third argument that PageHttpTest.args reads from the script must mention status,
            // as the error answer does.
            assertTrue(script, PageHttpTest.args(script)[2].contains("status"));
        } finally {
            // Cleared in finally so the property cannot carry over to later tests, even when an
            // assertion fails.
            System.clearProperty("md.geocoder.url");
            server.stop();
        }
    }
}
