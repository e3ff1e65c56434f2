/*
 * Runs MicroApplication's main-package update against a local ResourceServer that serves zips from
 * a temporary folder, with an installed 1.0.0 widget laid out under the app's files dir before
 * each test. packageZip builds each package in memory, and sign adds a signature block made from a
 * digest of the entries and central directory, signed with a key pair made in setUp.
 * checkForUpdate runs the check and, when a package is offered, its download, then pumps the main
 * looper until a callback reports {errcode, path}. The tests check that code, the files under
 * widget_main and the installed version.
 */
package com.pelronor.microapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.microapplication.entity.CheckResourceResult;
import com.pelronor.microapplication.entity.MicResource;
import com.pelronor.microapplication.utils.RsaUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import resourceserver.ResourceServer;

/**
 * N1's checks: a package whose signature does not hold is not installed, and a server without a
 * newer version leaves the installed one (MicroAppOpenTest installs a good one through the page).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MicroAppUpdateTest {

    private Application app;
    private File published;
    private ResourceServer server;
    private String publicKey;
    private String privateKey;
    private File widgetMain;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MicroApplication keeps the first Application it was given.
        Field f = MicroApplication.class.getDeclaredField("microApplication");
        f.setAccessible(true);
        f.set(null, null);
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // getEncoded gives the X.509 public and PKCS#8 private encodings; their Base64 text goes
        // to setPublicKey and RsaUtil.sign.
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        published = Files.createTempDirectory("published").toFile();
        // Each test writes the zips it offers into this folder, named by version, before calling
        // checkForUpdate.
        server = ResourceServer.start(published);
        widgetMain = new File(app.getFilesDir(), "widget_main");
        // installed: the bundled widget and version 1.0.0
        write(new File(widgetMain, "widget/config.json"), "{\"appInfo\":{\"appuid\":\"a1\",\"version\":\"1.0.0\"}}");
        // Tests check that this versioned config is still there, unchanged, after a refused or
        // skipped update.
        write(new File(widgetMain, "1.0.0/widget/config.json"), "{\"defaultSrc\":\"index.html\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void versionsOfTwoPartsOrWithASuffixAreCompared() {
        // MDMainActivity.checkWidget: the installed versionName against the main package's version
        assertEquals(1, MDMainActivity.compareVersions("2.1", "2.0.5"));
        // Expected 0: the test requires the "-beta" suffix to be ignored and the missing third
        // part to count as 0.
        assertEquals(0, MDMainActivity.compareVersions("1.0.0-beta", "1.0"));
    }

    @Test
    public void tamperedPackageOrMissingKeyEndsIn1003AndInstallsNothing() throws Exception {
        byte[] signed = sign(packageZip("1.0.1"), privateKey);
        // Flips the low bit of byte 40, inside the first entry's local header (30 fixed bytes,
        // then an 18-byte name), so the entries no longer match the signed digest.
        signed[40] ^= 1;
        Files.write(new File(published, "1.0.1.zip").toPath(), signed);

        Object[] tampered = checkForUpdate(publicKey);
        assertEquals(1003, tampered[0]);
        assertFalse(new File(widgetMain, "1.0.1").exists());
        // The downloaded zip must not be left at this path once verification fails.
        assertFalse(new File(app.getFilesDir(), "download/null_1.0.1.zip").exists());

        Files.write(new File(published, "1.0.1.zip").toPath(), sign(packageZip("1.0.1"), privateKey));
        // The same package, now correctly signed, must still end in 1003 when no public key is
        // set.
        Object[] noKey = checkForUpdate(null);
        assertEquals(1003, noKey[0]);
        assertFalse(new File(widgetMain, "1.0.1").exists());
        assertTrue(new File(widgetMain, "1.0.0/widget/config.json").exists());
    }

    @Test
    public void noNewerVersionLeavesTheInstalledOne() throws Exception {
        write(new File(widgetMain, "notes.txt"), ""); // no version: passed over
        Files.write(new File(published, "1.0.0.zip").toPath(), sign(packageZip("1.0.0"), privateKey));
        // Neither 1.0.0 nor 0.9.9 is newer than the installed 1.0.0.
        Files.write(new File(published, "0.9.9.zip").toPath(), sign(packageZip("0.9.9"), privateKey));

        Object[] result = checkForUpdate(publicKey);

        assertEquals(0, result[0]);
        assertNull(result[1]);
        assertEquals("{\"defaultSrc\":\"index.html\"}", read(new File(widgetMain, "1.0.0/widget/config.json")));
        // The installed version still reads as 1.0.0 despite the stray notes.txt entry.
        assertEquals("1.0.0", MicroApplication.getInstance(app).checkMainkResource().getResourceNum());
    }

    @Test
    public void newerPackageIsInstalledThoughTheOuterConfigHasNoAppInfo() throws Exception {
        // Replaces the outer config from setUp with one that gives no version.
        write(new File(widgetMain, "widget/config.json"), "{}");
        Files.write(new File(published, "1.0.1.zip").toPath(), sign(packageZip("1.0.1"), privateKey));

        Object[] result = checkForUpdate(publicKey);

        assertEquals(0, result[0]);
        assertTrue(new File(widgetMain, "1.0.1/widget/index.html").exists());
    }

    /**
     * As MDMainActivity.checkWidgetUpdate: openMainFE, and on an offered package
     * startDownloadMainPackage. Returns {errcode, path}.
     */
    private Object[] checkForUpdate(String key) throws Exception {
        final MicroApplication ma = MicroApplication.getInstance(app);
        // Set before openMainFE so the download that follows verifies with this key; null leaves
        // no key.
        ma.setPublicKey(key);
        // Filled by whichever callback reports first; the wait loop stops once it is set.
        final AtomicReference<Object[]> done = new AtomicReference<>();
        final MicroApplication.DownloadCallback download = new MicroApplication.DownloadCallback() {
            @Override
            public void onUpdating(int status, Object object, int updateMode) {
            }

            @Override
            public void onUpdateRes(int errcode, String errMessage, int updateMode, String resourcePath, String resourceName) {
                done.set(new Object[]{errcode, resourcePath});
            }
        };
        ma.openMainFE(null, null, null, server.url() + "/client/widget/verify", "c1", "1.0", new MicroApplication.OpenFECallback() {
            @Override
            public void onCheckRes(MicResource micResource) {
                // The offered resource is downloaded at once with update mode 3; either
                // onUpdateRes then fills done.
                micResource.setUpdateMode(3);
                ma.startDownloadMainPackage(micResource, download);
            }

            @Override
            public void onUpdateRes(int errcode, String errMessage, int updateMode, String resourceDir, String version) {
                done.set(new Object[]{errcode, resourceDir});
            }

            @Override
            public void onResourceRes(CheckResourceResult result) {
            }
        });
        // Under Robolectric's paused main looper, posted callbacks run only when the test idles
        // it, so the loop does that and sleeps 20 ms to let background threads progress, for at
        // most 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (done.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Fails when neither callback ran within the 20 seconds.
        assertNotNull("no result", done.get());
        return done.get();
    }

    private static byte[] packageZip(String version) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.putNextEntry(new ZipEntry("widget/config.json"));
            zos.write(("{\"defaultSrc\":\"index.html\",\"appInfo\":{\"version\":\"" + version + "\"}}").getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("widget/index.html"));
            zos.write(("<p>" + version + "</p>").getBytes(StandardCharsets.UTF_8));
        }
        // Closing the stream in the try block writes the central directory and end record, so
        // these bytes are a complete zip.
        return bos.toByteArray();
    }

    /**
     * The signature block ZipVerify reads: before the central directory, {int n, n bytes of the
     * RSA-encrypted digest text} then {int block length, int block start} (big-endian); the
     * digest covers the entries and the central directory, each hashed per 2 MB block.
     */
    static byte[] sign(byte[] zip, String privateKey) throws Exception {
        // ZIP header fields are little-endian; the signature block below is big-endian.
        ByteBuffer buf = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // ZipOutputStream writes no comment here, so the end record is its fixed 22 bytes at the
        // very end.
        int eocd = zip.length - 22;
        // Offset 16 of the end record holds the central directory's start, which is also where the
        // entries end.
        int cd = buf.getInt(eocd + 16);
        // The two block digests, entries then central directory, are joined as hex text and hashed
        // again; that hex string is what gets signed.
        String digest = sha256Hex((blocksDigest(zip, 0, cd) + blocksDigest(zip, cd, eocd)).getBytes(StandardCharsets.UTF_8));
        byte[] summary = RsaUtil.sign(digest, privateKey).getBytes(StandardCharsets.UTF_8);
        // Counts the 4-byte length and the signature text but not the two trailing ints; e.g. a
        // 344-byte signature gives 348 here and a 356-byte block.
        int blockLength = 4 + summary.length;
        ByteBuffer block = ByteBuffer.allocate(blockLength + 8);
        // The last int, the block's own start, equals the old central directory offset because the
        // block is inserted there.
        block.putInt(summary.length).put(summary).putInt(blockLength).putInt(cd);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(zip, 0, cd);
        out.write(block.array());
        // Entries keep their offsets, so the local-header offsets inside the central directory
        // stay valid; only the directory moves.
        out.write(zip, cd, eocd - cd);
        byte[] record = java.util.Arrays.copyOfRange(zip, eocd, zip.length);
        // Points the end record at the directory's new place past the block; e.g. cd 300 with a
        // 356-byte block gives 656.
        ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN).putInt(16, cd + block.capacity());
        out.write(record);
        return out.toByteArray();
    }

    private static String blocksDigest(byte[] data, int from, int to) throws Exception {
        int block = 2 * 1024 * 1024;
        StringBuilder all = new StringBuilder();
        // (to − from) / block + 1 slices: 5 MB gives 3, and exactly 4 MB also gives 3, the last
        // over an empty range.
        int blocks = (to - from) / block + 1;
        for (int i = 0; i < blocks; i++) {
            int start = from + i * block;
            // Math.min stops the last slice at to; each slice's hex hash is appended, and the
            // joined text is hashed once more.
            all.append(sha256Hex(java.util.Arrays.copyOfRange(data, start, Math.min(start + block, to))));
        }
        return sha256Hex(all.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            // Two lowercase hex digits per byte, so a SHA-256 gives 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void write(File f, String text) throws Exception {
        // Creates missing folders so nested paths such as 1.0.0/widget/config.json can be written
        // into a fresh files dir.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
