package com.pelronor.hybird.module.filemanager;

import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.util.Base64;

import com.pelronor.JsBridge2;
import com.pelronor.hybird.md.engine.bridge.PageHttpTest;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.time.Duration;

/** M1: a page's file-manager calls through mdDispatcher.dispatch("fileManager", ...) in the root window. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerModuleTest {

    MDWebview root;
    JsBridge2 md;
    File base;

    @Before
    public void openRootWindow() {
        // The cache outlives each activity, so it is emptied before the new activity is built.
        MDBrowserCache.removeAllCacheWebview();
        MDMainActivity activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        // Idling two seconds lets the root window and its webview finish being built before
        // findWindow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = activity.findWindow("root").getMainWebview();
        md = (JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher");
        base = new File(MDFileUtil.getAppSdcardPath());
    }

    /**
     * A null callback id makes dispatch return its result JSON directly.
     */
    JSONObject call(String method, String params) throws Exception {
        return new JSONObject(md.dispatch("fileManager", method, params, null));
    }

    /** The {data, error} a method answers under callback id, read from md.callByMDNativie('id','data','error'). */
    String[] answer(String method, String params, String id) throws Exception {
        md.dispatch("fileManager", method, params, id);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Polls for up to 10 seconds of wall time, running queued main-looper tasks on each pass
        // and sleeping 5 ms between passes, until the last evaluated script carries this id.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            main.idle();
            String script = shadowOf(root).getLastEvaluatedJavascript();
            if (script != null && script.contains("callByMDNativie('" + id + "'")) {
                // out[0] is the id, out[1] the data and out[2] the error, in the order
                // md.callByMDNativie('id','data','error') takes them.
                String[] out = PageHttpTest.args(script);
                return new String[]{out[1], out[2]};
            }
        }
        // fail throws, so the return after it is never reached.
        fail("no answer for " + id);
        return null;
    }

    /** Whether this process holds a descriptor open on f or on a file under it (Linux /proc). */
    public static boolean holdsOpen(File f) throws Exception {
        // The canonical path matches the resolved link targets under /proc/self/fd, and a prefix
        // match also covers files inside f.
        String path = f.getCanonicalPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor can close between listing and reading its link; that IOException is
                // ignored and the scan continues.
                if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(path)) return true;
            } catch (IOException closed) {
            }
        }
        return false;
    }

    static String p(String... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        return o.toString();
    }

    @Test
    public void pageCreatesWritesReadsListsCopiesMovesRenamesHashesAndRemoves() throws Exception {
        byte[] text = "hello, file manager 29".getBytes(StandardCharsets.UTF_8); // its MD5 begins with 0
        assertTrue(call("createDir", p("path", "fs://m1/dir")).getBoolean("status"));
        assertTrue(new File(base, "m1/dir").isDirectory());
        assertTrue(call("createFile", p("path", "fs://m1/dir/a.txt")).getBoolean("status"));

        // The fd is passed back as a JSON object to write, but as its string form to read and
        // close.
        JSONObject fd = call("open", p("path", "fs://m1/dir/a.txt", "flags", "readwrite")).getJSONObject("fd");
        JSONObject w = new JSONObject().put("fd", fd).put("data", new String(text, StandardCharsets.UTF_8));
        assertTrue(call("write", w.toString()).getBoolean("status"));
        assertArrayEquals(text, Files.readAllBytes(new File(base, "m1/dir/a.txt").toPath()));
        // In "hello, file manager 29", offset 7 is the 'f', so 4 characters give "file".
        JSONObject r = new JSONObject().put("fd", fd.toString()).put("offset", 7).put("length", 4);
        assertEquals("file", call("read", r.toString()).getString("data"));
        assertTrue(call("close", new JSONObject().put("fd", fd.toString()).toString()).getBoolean("status"));

        JSONArray names = call("ls", p("path", "fs://m1/dir")).getJSONArray("data");
        assertEquals("[\"a.txt\"]", names.toString());

        assertTrue(call("copy", p("oldPath", "fs://m1/dir/a.txt", "newPath", "fs://m1/copy")).getBoolean("status"));
        assertArrayEquals(text, Files.readAllBytes(new File(base, "m1/copy/a.txt").toPath()));
        assertTrue(call("move", p("oldPath", "fs://m1/copy/a.txt", "newPath", "fs://m1/moved")).getBoolean("status"));
        assertFalse(new File(base, "m1/copy/a.txt").exists());
        assertTrue(call("rename", p("oldPath", "fs://m1/moved/a.txt", "newPath", "fs://m1/moved/b.txt"))
                .getBoolean("status"));
        assertArrayEquals(text, Files.readAllBytes(new File(base, "m1/moved/b.txt").toPath()));

        // %032x keeps leading zeros; without the padding, a digest whose first byte is 0x0f would
        // print only 31 hex digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text)));
        assertEquals(md5, call("getMD5", p("path", "fs://m1/moved/b.txt")).getString("md5Str"));

        assertTrue(call("exist", p("path", "fs://m1/moved/b.txt")).getBoolean("exist"));
        assertTrue(call("remove", p("path", "fs://m1/moved/b.txt")).getBoolean("status"));
        assertFalse(call("exist", p("path", "fs://m1/moved/b.txt")).getBoolean("exist"));

        // m1 still holds the dir, copy and moved folders, so rmdir must remove the whole tree.
        assertTrue(call("rmdir", p("path", "fs://m1")).getBoolean("status"));
        assertFalse(new File(base, "m1").exists());
    }

    @Test
    public void writeSkipsTheDataBeforeItsOffsetAndReadWithoutLengthReadsToTheEnd() throws Exception {
        assertTrue(call("createFile", p("path", "fs://m2/o.txt")).getBoolean("status"));
        JSONObject fd = call("open", p("path", "fs://m2/o.txt", "flags", "readwrite")).getJSONObject("fd");
        // Offset 1 skips the first character of the data, so "#offsets" writes "offsets"; reading
        // from offset 3 with no length gives "sets".
        JSONObject w = new JSONObject().put("fd", fd).put("data", "#offsets").put("offset", 1);
        assertTrue(call("write", w.toString()).getBoolean("status"));
        assertEquals("offsets", new String(Files.readAllBytes(new File(base, "m2/o.txt").toPath()), StandardCharsets.UTF_8));
        JSONObject r = new JSONObject().put("fd", fd.toString()).put("offset", 3);
        assertEquals("sets", call("read", r.toString()).getString("data"));
    }

    @Test
    public void readFlagLeavesTheFileWritableAndReadPastTheEndGivesWhatIsThere() throws Exception {
        // The file is created directly, so only the module's open with the "read" flag could have
        // changed its permissions.
        File f = new File(base, "m4/r.txt");
        assertTrue(f.getParentFile().mkdirs());
        Files.write(f.toPath(), "short".getBytes(StandardCharsets.UTF_8));
        JSONObject fd = call("open", p("path", "fs://m4/r.txt", "flags", "read")).getJSONObject("fd");
        assertTrue(Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        // A length of 5000 against a 5-byte file returns just the 5 bytes.
        JSONObject r = new JSONObject().put("fd", fd.toString()).put("length", 5000);
        assertEquals("short", call("read", r.toString()).getString("data"));
    }

    @Test
    public void folderCallsCloseWhatTheyOpenAndAnswerOnceAndAFailedCopyAnswers() throws Exception {
        assertTrue(call("createFile", p("path", "fs://m5/dir/a.txt")).getBoolean("status"));
        assertEquals("folder", call("getAttribute", p("path", "fs://m5")).getJSONObject("attribute").getString("type"));
        // After getAttribute on a folder, no descriptor is left open on m5 or on anything inside
        // it.
        assertFalse(holdsOpen(new File(base, "m5")));

        // a.txt becomes a folder here, so the copy into m5/to collides with it and must answer
        // with status false.
        assertTrue(new File(base, "m5/to/a.txt").mkdirs()); // a folder stands where the copy should go
        String[] copy = answer("copy", p("oldPath", "fs://m5/dir/a.txt", "newPath", "fs://m5/to"), "c1");
        assertFalse(new JSONObject(copy[0]).getBoolean("status"));

        // from another thread, as a page's calls come: each answer is a task of the main thread
        final String params = p("path", "fs://m5");
        Thread page = new Thread(() -> md.dispatch("fileManager", "rmdir", params, "r1"));
        page.start();
        page.join();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int answers = 0;
        // Evaluating "" before each task resets the last script, so one answer is counted once
        // even when later tasks evaluate nothing.
        for (root.evaluateJavascript("", null); !main.isIdle(); root.evaluateJavascript("", null)) {
            main.runOneTask();
            if (shadowOf(root).getLastEvaluatedJavascript().contains("callByMDNativie('r1'")) answers++;
        }
        // rmdir must answer r1 exactly once, even though it walks a folder tree.
        assertEquals(1, answers);
        assertFalse(new File(base, "m5").exists());
    }

    @Test
    public void base64RoundTripGivesTheSameBytes() throws Exception {
        byte[] bytes = new byte[3000];
        // i * 31 is truncated to a byte, giving 3000 varied values; NO_WRAP keeps the encoded text
        // on one line.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String[] saved = answer("saveBase64ToFile", p("path", "fs://b64/x.bin", "base64", b64), "s1");
        // Code 0 marks a successful save.
        assertEquals(0, new JSONObject(saved[0]).getInt("code"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(base, "b64/x.bin").toPath()));
        String[] read = answer("fileToBase64", p("path", "fs://b64/x.bin"), "s2");
        assertArrayEquals(bytes, Base64.decode(new JSONObject(read[0]).getString("result"), Base64.DEFAULT));

        // a folder stands where the file should go: the answer is the error alone
        assertTrue(new File(base, "b64/dir.bin").mkdirs());
        // A folder at the target path gives code -1 in the data.
        assertEquals(-1, new JSONObject(answer("saveBase64ToFile", p("path", "fs://b64/dir.bin", "base64", b64), "s3")[0]).getInt("code"));
        // Waits, then runs any late main-looper tasks, so a script that arrives after the error
        // answer would show up in the check below.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(root).getLastEvaluatedJavascript().contains("保存完成"));
    }

    @Test
    public void missingFileAnswersTheModulesError() throws Exception {
        // A missing path fails each of these four methods with status false, code 1 and the same
        // message.
        for (String method : new String[]{"ls", "getMD5", "rmdir", "open"}) {
            JSONObject res = call(method, p("path", "fs://none/here.txt"));
            assertFalse(method, res.getBoolean("status"));
            assertEquals(method, 1, res.getInt("code"));
            assertEquals(method, "找不到文件错误", res.getString("msg"));
        }
        // a plain file is no folder to list
        Files.write(new File(base, "m3.txt").toPath(), new byte[1]);
        // ls on a plain file fails as well.
        assertFalse(call("ls", p("path", "fs://m3.txt")).getBoolean("status"));
        // Answered through a callback, the failure puts status false in the data and code 1 with
        // the message in the error.
        String[] async = answer("getMD5", p("path", "fs://none/here.txt"), "e1");
        assertFalse(new JSONObject(async[0]).getBoolean("status"));
        assertEquals(1, new JSONObject(async[1]).getInt("code"));
        assertEquals("找不到文件错误", new JSONObject(async[1]).getString("msg"));
        // A copy whose source is missing puts code 1 in the data.
        String[] copy = answer("copy", p("oldPath", "fs://none/here.txt", "newPath", "fs://m3"), "e2");
        assertEquals(1, new JSONObject(copy[0]).getInt("code"));
    }
}
