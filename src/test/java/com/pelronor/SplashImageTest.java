/*
 * Runs splash-image handling end to end against a local UpdateServer that serves a temporary
 * folder. fetchSplash requests the list and downloads each image into files/splashimg, named by
 * its MD5. It stores the list in MDSharedPreference under SplashActivity.splashKey, and
 * SplashActivity later turns the chosen image into MDConstants.splashDrawable. The other tests
 * cover the bridge's saveSplash action and SplashDownloadUtil's callback for a file already in
 * place and for one the server lacks. Downloads finish off the test thread, so the tests poll the
 * folder or the server's request log while idling the main looper.
 */
package com.pelronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.SplashActivity;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.SplashDownloadUtil;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import updateserver.UpdateServer;

/**
 * Splash images (job N3): UpdateManager.fetchSplash keeps the images whose MD5 matches in
 * files/splashimg and saves the list; the next SplashActivity shows the one for now with the
 * highest level.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashImageTest {
    /**
     * A fresh folder for each test, deleted afterwards; the server serves its subfolders.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @After
    public void tearDown() {
        // Only some tests start a server, so it may still be null here.
        if (server != null) {
            server.stop();
        }
        // Clears the static WebView cache so windows opened by MDMainActivity in one test are not
        // reused by the next.
        MDBrowserCache.removeAllCacheWebview();
    }

    /**
     * Writes a size-by-size PNG; each image gets a distinct width so the one chosen can be
     * identified later from its bitmap width.
     */
    private static void png(File file, int size) throws Exception {
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    @Test
    public void fetchSplashKeepsCheckedImagesAndSplashShowsTheCurrentHighestLevel() throws Exception {
        File splash = new File(tmp.newFolder("server"), "splash");
        assertTrue(splash.mkdirs());
        // In seconds, to match the start and end times written to splash.properties.
        long now = System.currentTimeMillis() / 1000;
        png(new File(splash, "a.png"), 10);  // level 1, always
        png(new File(splash, "b.png"), 20);  // level 5, ended an hour ago
        png(new File(splash, "c.png"), 30);  // level 3, now
        png(new File(splash, "d.png"), 40);  // level 9, but its file will not match its MD5
        // Each line is name=level,start,end. For b the end is an hour before now. For c the window
        // runs from a minute ago to an hour ahead. d has the largest int as its end. a.png has no
        // line.
        Files.write(new File(splash, "splash.properties").toPath(), ("b.png=5,0," + (now - 3600)
                + "\nc.png=3," + (now - 60) + "," + (now + 3600) + "\nd.png=9,0," + Integer.MAX_VALUE + "\n").getBytes(StandardCharsets.UTF_8));
        server = UpdateServer.start(splash.getParentFile());
        // Rewriting d after start gives it bytes that differ from the MD5 the server published, so
        // its download fails the check. Four entries are listed but only three files are kept.
        png(new File(splash, "d.png"), 41);  // changed after the server published its MD5

        AppUpdateTest.resetFilePaths();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> params = new HashMap<>();
        params.put("width", "1080");
        params.put("height", "1920");
        params.put("direction", "2");
        params.put("app_id", "app1");
        new UpdateManager(activity).fetchSplash(server.url(), params, activity);

        File dir = new File(activity.getFilesDir(), "splashimg");
        // A 15-second deadline, so a stalled download fails with the request log instead of
        // hanging.
        long end = System.currentTimeMillis() + 15000;
        // Waits for at least five requests (the list and the four images) and three kept files,
        // idling the looper each pass so main-thread callbacks keep running.
        while (server.requests.size() < 5 || count(dir) < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + server.requests);
            }
            Thread.sleep(20);
        }
        // A short pause and a final idle give work still finishing after the last file lands time
        // to run before the saved list is read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        String list = server.requests.get(0);
        assertTrue(list, list.startsWith("/splash/getClientSplashList?") && list.contains("app_id=app1"));
        assertEquals(3, count(dir));
        JSONArray saved = new JSONArray(new MDSharedPreference(activity).getData(activity, SplashActivity.splashKey));
        assertEquals(4, saved.length());
        for (int i = 0; i < saved.length(); i++) {
            File image = new File(dir, saved.getJSONObject(i).getString("img_md5") + ".png");
            // An image file named by its MD5 exists exactly for the entries whose title is not
            // "d"; the title doubles as the assertion message.
            assertEquals(saved.getJSONObject(i).getString("title"), !"d".equals(saved.getJSONObject(i).getString("title")), image.exists());
        }

        // Cleared first so that a drawable left by an earlier run cannot satisfy the check.
        MDConstants.splashDrawable = null;
        Robolectric.buildActivity(SplashActivity.class).create();
        // At creation b has ended and d has no file. c (level 3) is within its window and a is the
        // other entry, so c wins and its width is 30.
        assertEquals(30, ((BitmapDrawable) MDConstants.splashDrawable).getBitmap().getWidth());
    }

    @Test
    public void bridgeSaveSplashStoresTheImageAndTheList() throws Exception {
        File splash = new File(tmp.newFolder("server"), "splash");
        assertTrue(splash.mkdirs());
        png(new File(splash, "e.png"), 12);
        server = UpdateServer.start(splash.getParentFile());
        AppUpdateTest.resetFilePaths();
        MDMainActivity activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        // Advances the main looper's clock two seconds so delayed startup work opens the "root"
        // window before findWindow looks it up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MDWebview root = activity.findWindow("root").getMainWebview();
        JsBridge2 md = (JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher");
        String md5 = md5(new File(splash, "e.png"));
        // The arguments are the module, the action, JSON with a data array of one entry, and
        // callback id "5".
        md.dispatch("md", "saveSplash", "{\"data\":[{\"id\":\"1\",\"title\":\"e\",\"img_url\":\"" + server.url()
                + "/files/splash/e.png\",\"img_md5\":\"" + md5 + "\",\"level\":1,\"start_time\":0,\"end_time\":"
                + Integer.MAX_VALUE + "}]}", "5");
        File image = new File(new File(activity.getFilesDir(), "splashimg"), md5 + ".png");
        long end = System.currentTimeMillis() + 15000;
        // Polls until the file named by the MD5 appears, idling the looper so main-thread steps
        // keep going.
        while (!image.exists()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + server.requests);
            }
            Thread.sleep(20);
        }
        JSONArray saved = new JSONArray(new MDSharedPreference(activity).getData(activity, SplashActivity.splashKey));
        assertEquals(md5, saved.getJSONObject(0).getString("img_md5"));
    }

    @Test
    public void imageAlreadyInPlaceCountsAndTheListIsDone() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "splashimg");
        dir.mkdirs();
        File image = new File(dir, "f.png");
        png(image, 14);
        String md5 = md5(image);
        // Renaming to md5.png puts the image where downloadSplashImg looks for an existing copy.
        assertTrue(image.renameTo(new File(dir, md5 + ".png")));
        SplashEntity entity = new SplashEntity();
        entity.setImage_url("http://127.0.0.1:9/files/splash/f.png"); // never asked
        entity.setImage_md5(md5);
        List<Boolean> done = new ArrayList<>();
        // The assertion that follows runs without waiting, so for an image already in place the
        // callback has run before this call returns, and only once.
        SplashDownloadUtil.downloadSplashImg(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Collections.singletonList(entity)), done::add);
        assertEquals("[true]", done.toString());
    }

    @Test
    public void imageTheServerDoesNotHaveIsReportedAsFailed() throws Exception {
        // The served folder is empty, so the image URL points at nothing the server has.
        server = UpdateServer.start(tmp.newFolder("empty"));
        SplashEntity entity = new SplashEntity();
        entity.setImage_url(server.url() + "/files/splash/none.png");
        entity.setImage_md5("00000000000000000000000000000000");
        // The callback may arrive on another thread while waitFor reads the list from this one, so
        // the list is synchronized.
        List<Boolean> done = Collections.synchronizedList(new ArrayList<Boolean>());
        SplashDownloadUtil.downloadSplashImg(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Collections.singletonList(entity)), done::add);
        AppUpdateTest.waitFor(() -> !done.isEmpty());
        assertEquals("[false]", done.toString());
    }

    /**
     * Builds lowercase hex, two digits per byte; b & 0xff maps a signed byte into 0–255, so -1
     * prints "ff".
     */
    private static String md5(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Counts 0 while the folder does not exist yet, since File.list returns null then.
     */
    private static int count(File dir) {
        String[] names = dir.list();
        return names == null ? 0 : names.length;
    }
}
