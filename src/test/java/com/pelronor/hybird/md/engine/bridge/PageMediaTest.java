/*
 * Checks the bridge's media actions: picking and compressing pictures, camera and video intents,
 * saving images into the MediaStore, and voice recording and playback. Each test opens a fresh
 * MDMainActivity, reports the page as finished to the root webview's client, and drains the
 * activities that start-up opened. It then sends an action straight to the JsBridge2 registered as
 * "mdDispatcher". Robolectric shadows play the system's part: started intents are read and
 * answered with receiveResult, content URIs are served from registered streams, and
 * ShadowMediaPlayer is told each file's length. answer() reads replies from the last evaluated
 * script, using PageHttpTest.args.
 */
package com.pelronor.hybird.md.engine.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelronor.AppUpdateTest;
import com.pelronor.JsBridge2;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Random;

/** Jobs B11 (getMedia, savePictureToAlbum) and B12 (startRecord, stopRecord, startPlay) through a page's "mdDispatcher". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageMediaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept because intents are started, and their results delivered, through this activity's
     * shadow.
     */
    MDMainActivity activity;
    MDWebview root;
    JsBridge2 md;
    /**
     * The script last returned by answer(), compared by identity so a script still sitting as the
     * last evaluated one is not returned twice.
     */
    String lastSeen;

    @Before
    public void openRootWindow() throws Exception {
        MDBrowserCache.removeAllCacheWebview();
        // MDFileUtil and FileProvider keep the first test's storage folders in statics
        AppUpdateTest.resetFilePaths();
        activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        root = activity.findWindow("root").getMainWebview();
        md = (JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher");
        // The test calls onPageFinished itself, so the webview client runs its page-loaded
        // handling before any action is sent.
        shadowOf(root).getWebViewClient().onPageFinished(root, root.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        // Each call pops one recorded start, so the empty loop leaves the queue empty. The first
        // entry a test reads is then the one its own action started.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // activities the start opened: not the page's
        }
    }

    /** The webview cache is static: without this the next test's root window reuses this activity's webview. */
    @After
    public void dropCachedWebviews() {
        MDBrowserCache.removeAllCacheWebview();
    }

    /** The data of the next answer for the callback id, running the main thread until it comes. */
    JSONObject answer(String id) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        // Steps the main looper one task at a time so an answer is seen before a later script
        // replaces it, sleeping briefly whenever the looper is idle.
        while (System.currentTimeMillis() < end) {
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
            String script = shadowOf(root).getLastEvaluatedJavascript();
            if (script != lastSeen && script != null && script.contains("callByMDNativie('" + id + "'")) {
                lastSeen = script;
                // Returns only the data argument. When the bridge answers with null data the
                // result is null, which the error tests assert.
                return JSON.parseObject(PageHttpTest.args(script)[1]);
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no answer for " + id);
        return null;
    }

    static File jpeg(File file, int w, int h) throws Exception {
        // Red and green gradients with a seeded random blue channel, so the JPEG carries real
        // detail and decodes to the same image every run.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bitmap.setPixel(x, y, Color.rgb(x * 255 / w, y * 255 / h, random.nextInt(256)));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the file large, so a later size cap has to be met by the bridge's
            // own compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    @Test
    public void getMediaFromAlbumSendsThePathOfACompressedCopy() throws Exception {
        File picked = jpeg(tmp.newFile("picked.jpg"), 600, 400);
        // The shadow resolver serves this URI from the stream of the generated file registered
        // below.
        Uri uri = Uri.parse("content://media/external/images/media/42");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));

        md.dispatch("md", "getMedia", "{\"mediaType\":\"pic\",\"sourceType\":\"album\",\"encodingType\":\"jpg\","
                + "\"quality\":100,\"compressMaxSize\":40}", "m1");
        // Idling lets the dispatched action start the picker.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Delivers the URI as the user's pick, which sends the bridge on to copy and compress the
        // image.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        JSONObject page = answer("m1");
        File copy = new File(page.getString("data"));
        assertTrue(copy.exists());
        // compressMaxSize counts KiB, so 40 allows at most 40 × 1024 = 40960 bytes.
        assertTrue(copy.length() <= 40 * 1024);
        // A non-null decode shows the compressed copy is still a valid image.
        assertNotNull(BitmapFactory.decodeFile(copy.getPath()));
    }

    @Test
    public void getMediaFromAlbumOfAnImageThatCannotBeReadAnswersAnError() throws Exception {
        Uri uri = Uri.parse("content://media/external/images/media/43");
        // A stream that fails on its first read makes the picked image unreadable.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new InputStream() {
            public int read() throws IOException {
                throw new IOException("not available");
            }
        });
        md.dispatch("md", "getMedia", "{\"mediaType\":\"pic\",\"sourceType\":\"album\",\"encodingType\":\"jpg\"}", "m3");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertNull(answer("m3"));
        // Besides the null data, the page must have been sent a script carrying its error text.
        assertTrue(shadowOf(root).getLastEvaluatedJavascript().contains("获取照片出错"));
    }

    @Test
    public void getMediaFromCameraStartsImageCaptureWithAFileProviderOutput() {
        md.dispatch("md", "getMedia", "{\"mediaType\":\"pic\",\"sourceType\":\"camera\",\"encodingType\":\"jpg\"}", "m2");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera writes to this URI, so it must be a content URI from the app's file provider
        // rather than a file path.
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        assertEquals(activity.getPackageName() + ".fileProvider", out.getAuthority());
    }

    @Test
    public void openVideoOfACacheFileViewsItThroughTheFileProvider() {
        md.dispatch("md", "openVideo", "{\"path\":\"cache://c.mp4\"}", null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://" + activity.getPackageName() + ".fileProvider/cache/main/c.mp4", view.getDataString());
    }

    @Test
    public void savePictureToAlbumWritesThePagesImageIntoTheMediaStore() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The shadow resolver gives the first insert the id 1 under the images URI. Registering an
        // output stream there captures the bytes the bridge writes.
        Uri firstInsert = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        resolver.registerOutputStream(firstInsert, stored);

        // The base64 goes in as a data URL with its "data:image/png;base64," prefix, and the
        // display name comes from the path's last segment.
        md.dispatch("md", "savePictureToAlbum", "{\"base64\":\"data:image/png;base64,"
                + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\",\"format\":\"png\",\"quality\":100,"
                + "\"path\":\"" + tmp.getRoot() + "/red.png\"}", "s1");
        assertEquals(0, answer("s1").getIntValue("code"));
        assertEquals("red.png", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // The row is inserted, written, then updated with IS_PENDING 0, which makes it visible in
        // the MediaStore.
        assertEquals(firstInsert, resolver.getUpdateStatements().get(0).getUri());
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        Bitmap saved = BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size());
        assertEquals(20, saved.getWidth());
        // A width of 20 and red at (3,3) show the stored bytes are the page's own image.
        assertEquals(Color.RED, saved.getPixel(3, 3));
    }

    @Test
    public void saveMediaToAlbumStoresAJpgAsJpegAndLeavesOutAFileThatIsNoImage() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), stored);
        // An empty file named .jpg is not an image, so no MediaStore row may be inserted for it.
        md.dispatch("md", "saveMediaToAlbum", "{\"path\":\"" + tmp.newFile("empty.jpg") + "\"}", "a1");
        answer("a1");
        assertEquals(0, resolver.getInsertStatements().size());
        // encodeImageTo64 answers null for a file that does not exist.
        assertNull(MDImageUtil.encodeImageTo64(new File(tmp.getRoot(), "none.jpg")));

        // The insert list is still empty, so the photo's row is at index 0 and gets the id 1
        // registered above.
        md.dispatch("md", "saveMediaToAlbum", "{\"path\":\"" + jpeg(tmp.newFile("photo.jpg"), 30, 20) + "\"}", "a2");
        answer("a2");
        assertEquals("image/jpeg", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        byte[] bytes = stored.toByteArray();
        // A JPEG starts with the bytes FF D8, so the image was stored in JPEG form.
        assertEquals("JPEG start of image", 0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
    }

    @Test
    public void recordGivesThePathAndPlayTellsThePageWhenItCompletes() throws Exception {
        String path = tmp.getRoot() + "/voice.amr";
        // the shadow recorder writes no file: tell the shadow player what the recording holds
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // MediaInfo(3000, 0) means three seconds of audio with no preparation delay. startRecord
        // answers status true once recording starts.
        md.dispatch("md", "startRecord", "{\"path\":\"" + path + "\"}", "r1");
        assertTrue(answer("r1").getBooleanValue("status"));
        md.dispatch("md", "stopRecord", "{}", "r2");
        // stopRecord answers with the path the recording was started with.
        assertEquals(path, answer("r2").getString("path"));

        File voice = tmp.newFile("play.amr");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
        md.dispatch("md", "startPlay", "{\"path\":\"" + voice.getAbsolutePath() + "\"}", "p1");
        // Two seconds of simulated time pass the 1500 ms length, so the completion answer with
        // status true gets posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(answer("p1").getBooleanValue("status"));
    }

    @Test
    public void startRecordWithArgumentsThatDoNotParseAnswersFalse() throws Exception {
        // Arguments that do not parse as JSON answer status false rather than throwing.
        md.dispatch("md", "startRecord", "{path:", "r3");
        assertFalse(answer("r3").getBooleanValue("status"));
    }

    @Test
    public void startPlayLoopsForeverWithRepeatsMinusOneAndAnswersAnErrorForAFileItCannotPlay() throws Exception {
        File voice = tmp.newFile("loop.amr");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
        md.dispatch("md", "startPlay", "{\"path\":\"" + voice.getAbsolutePath() + "\",\"repeats\":-1}", "p2");
        // Four seconds cover more than two 1500 ms plays; with repeats set to -1 the player is
        // still playing afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(((JSBridge) JSBridge.currentInstance).mediaPlayer.isPlaying());

        File broken = tmp.newFile("broken.amr");
        // Makes the shadow player throw an IOException for this file, so startPlay answers null
        // data.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getAbsolutePath()), new IOException("unsupported"));
        md.dispatch("md", "startPlay", "{\"path\":\"" + broken.getAbsolutePath() + "\"}", "p3");
        assertNull(answer("p3"));
    }
}
