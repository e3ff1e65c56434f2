/*
 * Drives the page bridge's HTTP actions end to end. Each test sends an action to the JsBridge2
 * found on the root webview, and a MockWebServer on a loopback port plays the remote side. The
 * test then checks both what the server recorded and what the bridge evaluated as JavaScript.
 * Answers arrive asynchronously, so answers() pumps the Robolectric main looper one task at a time
 * and picks out each callByMDNativie script for a given callback id; args() then splits that
 * script into its data and error strings. The last test calls the HTTP helper classes directly
 * instead of going through the page.
 */
package com.pelronor.hybird.md.engine.bridge;

import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelronor.ApkUpdateClient;
import com.pelronor.HttpCallback;
import com.pelronor.HttpClientHelper;
import com.pelronor.JsBridge2;
import com.pelronor.ProgressRequestBody;
import com.pelronor.UpdateClient;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Jobs B7 (ajax, cancelAjax) and B8 (download, cancelDownload) through a page's "mdDispatcher", against a local server. */
@RunWith(RobolectricTestRunner.class)
public class PageHttpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started fresh in setUp and shut down in tearDown, so queued responses never carry over
     * between tests. Each enqueued response answers one request, in order.
     */
    MockWebServer server;
    MDWebview root;
    JsBridge2 md;
    /**
     * The script last taken as an answer. answers() compares by identity, so a script that is
     * still the last evaluated one is not counted again on the next poll.
     */
    String lastSeen;
    /**
     * Counter behind the "cbN" ids. JUnit builds a new instance for each test, so ids start again
     * at cb1 in every test.
     */
    int callbackId;

    @Before
    public void setUp() throws Exception {
        // The webview cache is static; without clearing it, this activity could pick up a webview
        // left by an earlier test.
        MDBrowserCache.removeAllCacheWebview();
        server = new MockWebServer();
        // Port 0 lets the OS pick a free port, and url() builds addresses from the port actually
        // bound.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        MDMainActivity activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        // Runs the start-up work the activity posted to the main looper, with up to two seconds of
        // simulated time, before the window is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        root = activity.findWindow("root").getMainWebview();
        // The object the page reaches as window.mdDispatcher. Tests call dispatch on it directly
        // rather than through JavaScript.
        md = (JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Calls md.action(param) and returns the id its answers come back under. */
    String call(String action, String param) {
        // Pre-increment makes the first id "cb1". dispatch takes the id as its last argument, and
        // the bridge echoes it as the first argument of callByMDNativie.
        String id = "cb" + (++callbackId);
        md.dispatch("md", action, param, id);
        return id;
    }

    /** The next n answers {data, error} for callback id, running the main thread one task at a time. */
    List<String[]> answers(String id, int n) throws InterruptedException {
        List<String[]> out = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Ten-second wall-clock limit. Replies come from the network off the main thread, so the
        // loop sleeps briefly while the looper is idle until they post back.
        long end = System.currentTimeMillis() + 10000;
        while (out.size() < n && System.currentTimeMillis() < end) {
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                // Only one task runs before each check, so every evaluated script can be seen.
                // Running all pending tasks at once could let a later script replace an answer
                // before it is read.
                main.runOneTask();
            }
            String script = shadowOf(root).getLastEvaluatedJavascript();
            // Only scripts naming this id count, so replies to other calls, such as a cancel's own
            // callback, are skipped.
            if (script != lastSeen && script != null && script.contains("callByMDNativie('" + id + "'")) {
                lastSeen = script;
                String[] args = args(script);
                // args[0] is the id itself; only the data and error arguments are kept.
                out.add(new String[]{args[1], args[2]});
            }
        }
        // Fails instead of returning a short list, so callers can index the result freely.
        if (out.size() < n) fail("no answer for " + id);
        return out;
    }

    JSONObject data(String id) throws InterruptedException {
        // Takes the data argument of the first answer and parses it with fastjson.
        return JSON.parseObject(answers(id, 1).get(0)[0]);
    }

    JSONObject error(String id) throws InterruptedException {
        String[] a = answers(id, 1).get(0);
        // A failed call must answer with null data and carry its details in the error argument.
        assertNull(a[0]);
        return JSON.parseObject(a[1]);
    }

    /** The arguments of md.callByMDNativie('id','data',null) with the JS escapes undone. */
    public static String[] args(String script) {
        String[] out = new String[3];
        // Skips the 16 characters of "callByMDNativie(", leaving i on the first argument's opening
        // quote or on "null".
        int i = script.indexOf("callByMDNativie(") + 16;
        for (int k = 0; k < 3; k++, i++) {
            // A literal null leaves out[k] null. Skipping its four letters, plus the loop's i++,
            // steps over the comma that follows.
            if (script.startsWith("null", i)) {
                i += 4;
                continue;
            }
            StringBuilder b = new StringBuilder();
            // The first i++ steps past the opening quote. Escaped characters are consumed inside
            // the loop, so the scan stops only at an unescaped closing quote.
            for (i++; script.charAt(i) != '\''; i++) {
                char c = script.charAt(i);
                if (c == '\\') {
                    c = script.charAt(++i);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(script.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else if ("nrtbf".indexOf(c) >= 0) {
                        c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
                    }
                }
                b.append(c);
            }
            out[k] = b.toString();
            // Steps off the closing quote; the for loop's i++ then steps over the comma after it.
            i++;
        }
        return out;
    }

    String url(String path) {
        return server.url(path).toString();
    }

    RecordedRequest received() throws InterruptedException {
        // Waits up to five seconds and returns null if no request arrived in that time.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    public void ajaxOfEveryMethodReachesTheServerAsSentAndThePageGetsBodyAndHeaders() throws Exception {
        // The reply body is JSON, so the page gets it back as an object next to status and the
        // reply headers.
        server.enqueue(new MockResponse().setBody("{\"a\":1}").addHeader("X-Reply", "r1"));
        JSONObject page = data(call("ajax", "{\"url\":\"" + url("/get") + "\",\"method\":\"get\",\"returnAll\":true,"
                + "\"data\":{\"values\":{\"q\":\"a b\",\"n\":2}},\"headers\":{\"X-Token\":\"t\"}}"));
        RecordedRequest rec = received();
        assertEquals("GET", rec.getMethod());
        // A GET carries its data values in the query string: "a b" arrives decoded, and the number
        // 2 arrives as text.
        assertEquals("a b", rec.getRequestUrl().queryParameter("q"));
        assertEquals("2", rec.getRequestUrl().queryParameter("n"));
        assertEquals("t", rec.getHeader("X-Token"));
        assertEquals(1, page.getIntValue("status"));
        assertEquals(1, page.getJSONObject("body").getIntValue("a"));
        assertEquals("r1", page.getJSONObject("headers").getString("X-Reply"));

        server.enqueue(new MockResponse().setBody("done"));
        page = data(call("ajax", "{\"url\":\"" + url("/form") + "\",\"method\":\"post\",\"data\":{\"values\":{\"k\":\"v w\"}}}"));
        rec = received();
        assertEquals("POST", rec.getMethod());
        // A POST with only values is sent form-encoded, so the space in "v w" becomes "+".
        assertEquals("k=v+w", rec.getBody().readUtf8());
        assertEquals("application/x-www-form-urlencoded", rec.getHeader("Content-Type"));
        assertEquals("done", page.getString("body"));

        server.enqueue(new MockResponse().setBody("done"));
        // A string under data.body is sent as the raw body, with the content type taken from the
        // page's headers.
        data(call("ajax", "{\"url\":\"" + url("/json") + "\",\"method\":\"post\",\"data\":{\"body\":\"{\\\"x\\\":[1,2]}\"},"
                + "\"headers\":{\"Content-Type\":\"application/json\"}}"));
        rec = received();
        assertEquals("{\"x\":[1,2]}", rec.getBody().readUtf8());
        assertEquals("application/json", rec.getHeader("Content-Type"));

        File file = tmp.newFile("photo.txt");
        Files.write(file.toPath(), "file-bytes".getBytes("UTF-8"));
        server.enqueue(new MockResponse().setBody("uploaded"));
        // Adding files turns the POST into multipart. Each file becomes a part named after its
        // key, with the file's own name as filename, and each value gets a part of its own.
        page = data(call("ajax", "{\"url\":\"" + url("/upload") + "\",\"method\":\"post\",\"data\":{\"values\":{\"who\":\"me\"},"
                + "\"files\":{\"photo\":\"" + file.getAbsolutePath() + "\"}}}"));
        rec = received();
        String multipart = rec.getBody().readUtf8();
        assertTrue(rec.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
        assertTrue(multipart.contains("name=\"photo\"; filename=\"photo.txt\"") && multipart.contains("file-bytes"));
        assertTrue(multipart.contains("name=\"who\"") && multipart.contains("me"));
        assertEquals("uploaded", page.getString("body"));

        // For put, delete and head, the values also travel as query parameters, as the id check
        // shows.
        for (String method : new String[]{"put", "delete", "head"}) {
            server.enqueue(new MockResponse());
            assertEquals(1, data(call("ajax", "{\"url\":\"" + url("/m") + "\",\"method\":\"" + method
                    + "\",\"data\":{\"values\":{\"id\":\"7\"}}}")).getIntValue("status"));
            rec = received();
            assertEquals(method.toUpperCase(), rec.getMethod());
            assertEquals("7", rec.getRequestUrl().queryParameter("id"));
        }

        server.enqueue(new MockResponse().setBody("plain"));
        // A null method falls back to GET.
        assertEquals("plain", data(call("ajax", "{\"url\":\"" + url("/n") + "\",\"method\":null}")).getString("body"));
        assertEquals("GET", received().getMethod());

        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        // A non-success status is answered as an error whose code is the HTTP status.
        assertEquals(404, error(call("ajax", "{\"url\":\"" + url("/none") + "\"}")).getIntValue("code"));
    }

    @Test
    public void slowServerGivesTimeOutAndCancelAjaxStopsTheRequest() throws Exception {
        // The headers are held back for three seconds while the page allows one, so the client
        // times out first.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS));
        String id = call("ajax", "{\"url\":\"" + url("/slow") + "\",\"timeout\":1}");
        // Advances simulated main-looper time by the timeout. The failure itself comes from the
        // network side, which error() then waits for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JSONObject err = error(id);
        // The page sees code 1 with "time out" for a timeout, unlike the HTTP status it gets for a
        // 404.
        assertEquals(1, err.getIntValue("code"));
        assertEquals("time out", err.getString("msg"));

        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS));
        long start = System.currentTimeMillis();
        id = call("ajax", "{\"url\":\"" + url("/slow") + "\",\"method\":\"post\",\"tag\":\"t1\",\"data\":{\"body\":\"b\"}}");
        // Waiting until the server holds the request makes cancelAjax hit a call already in
        // flight.
        received();
        call("cancelAjax", "{\"tag\":\"t1\"}");
        error(id);
        // Under 2.5 seconds shows the cancel ended the call instead of it running into the
        // three-second header delay.
        assertTrue(System.currentTimeMillis() - start < 2500);
    }

    @Test
    public void downloadReportsProgressSavesExactBytesAndCancelDownloadDeletesThePartialFile() throws Exception {
        // 200 KiB of seeded random bytes, so a short or reordered file fails the byte comparison.
        byte[] bytes = new byte[200 * 1024];
        new Random(1).nextBytes(bytes);
        // 64 KiB every 20 ms splits the body into about four chunks, leaving time for progress
        // reports.
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)).throttleBody(64 * 1024, 20, TimeUnit.MILLISECONDS));
        // The dl folder is not created beforehand, so the download has to make it.
        File target = new File(tmp.getRoot(), "dl/file.bin");
        String id = call("download", "{\"url\":\"" + url("/file") + "\",\"savePath\":\"" + target + "\",\"report\":true}");
        JSONObject answer = data(id);
        // State 0 is a progress report carrying the total size; a percent under 100 shows it came
        // before the end.
        assertEquals(0, answer.getIntValue("state"));
        assertEquals(bytes.length, answer.getIntValue("fileSize"));
        assertTrue(answer.getIntValue("percent") < 100);
        // The number of progress reports is not fixed, so reading continues until the state leaves
        // 0.
        while (answer.getIntValue("state") == 0) {
            answer = data(id);
        }
        assertEquals(1, answer.getIntValue("state"));
        assertEquals(target.toString(), answer.getString("savePath"));
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));

        // At 4 KiB every 200 ms the whole body would need about ten seconds, so the cancel lands
        // mid-transfer.
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)).throttleBody(4 * 1024, 200, TimeUnit.MILLISECONDS));
        File slow = new File(tmp.getRoot(), "dl/slow.bin");
        id = call("download", "{\"url\":\"" + url("/slow") + "\",\"savePath\":\"" + slow + "\",\"report\":true}");
        assertEquals(0, data(id).getIntValue("state"));
        // Downloads are cancelled by url, not by callback id.
        call("cancelDownload", "{\"url\":\"" + url("/slow") + "\"}");
        answer = data(id);
        while (answer.getIntValue("state") == 0) {
            answer = data(id);
        }
        assertEquals(2, answer.getIntValue("state"));
        // The partial file may be removed a little after the answer, so this polls for up to three
        // seconds.
        for (int i = 0; i < 300 && slow.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(slow.exists());

        server.enqueue(new MockResponse().setResponseCode(500).setBody("oops"));
        File failed = new File(tmp.getRoot(), "dl/failed.bin");
        // A 500 reply ends in state 2 even without report, and leaves no file at savePath.
        assertEquals(2, data(call("download", "{\"url\":\"" + url("/err") + "\",\"savePath\":\"" + failed + "\"}")).getIntValue("state"));
        assertFalse(failed.exists());
    }

    @Test
    public void helpersPostJsonToTheirUrlWriteTheBodyOnEveryTryAndCancelUploadsByTag() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        // The callbacks are empty because only the request the server records is checked.
        new ApkUpdateClient(root.getContext()).postJson(url("/json"), new org.json.JSONObject("{\"a\":1}"),
                new UpdateClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String body) {
                    }

                    @Override
                    public void onFailure(int code, String message) {
                    }
                });
        RecordedRequest rec = received();
        assertEquals("/json", rec.getPath());
        assertEquals("{\"a\":1}", rec.getBody().readUtf8());

        // Built with a null listener. Writing it twice checks that every write produces the full
        // body again.
        ProgressRequestBody body = new ProgressRequestBody(RequestBody.create("abc", null), null);
        for (int i = 0; i < 2; i++) {
            Buffer sink = new Buffer();
            body.writeTo(sink);
            assertEquals("abc", sink.readUtf8());
        }

        server.enqueue(new MockResponse().setBody("{}").setHeadersDelay(3, TimeUnit.SECONDS));
        AtomicBoolean failed = new AtomicBoolean();
        // The header delay keeps the upload open, so cancelRequest with the same tag finds it in
        // flight.
        HttpClientHelper.getInstance().uploadFiles(url("/up"), Collections.singletonMap("f", tmp.newFile("f.txt")), "up1",
                new HttpCallback() {
                    @Override
                    public void onSuccess(Map<String, Object> headers, String body) {
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        failed.set(true);
                    }
                });
        received();
        long start = System.currentTimeMillis();
        HttpClientHelper.getInstance().cancelRequest("up1");
        while (!failed.get() && System.currentTimeMillis() - start < 5000) {
            // The failure callback may be delivered through the main looper, so the looper is
            // idled while waiting.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Cancelling must reach onFailure well before the three-second delay would run out.
        assertTrue(failed.get() && System.currentTimeMillis() - start < 2500);
    }
}
