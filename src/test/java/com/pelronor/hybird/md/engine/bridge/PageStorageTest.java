/*
 * Drives the page bridge registered as "mdDispatcher" on the root window's WebView under
 * Robolectric, and checks both what its storage calls return and what they leave behind. Each test
 * starts from a freshly built main activity whose root page exposes the bridge. Prefs calls are
 * cross-checked by reading the store classes directly, and SQL calls run against a database in a
 * temporary folder. Two tests bypass the bridge. One holds back a queued write so it runs after a
 * removal; the other feeds insert statements straight into the batching class against an in-memory
 * database.
 */
package com.pelronor.hybird.md.engine.bridge;

import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.pelronor.BatchInsertLogic;
import com.pelronor.CacheManager;
import com.pelronor.JsBridge2;
import com.pelronor.PersistentKeyValueCache;
import com.pelronor.PreferenceStore;
import com.pelronor.SslAddressManager;
import com.pelronor.hybird.md.engine.db.SqliteDBControl;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.cache.ThreadPoolUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs B5 (prefs) and B6 (SQL) through a page's "mdDispatcher". */
@RunWith(RobolectricTestRunner.class)
public class PageStorageTest {

    /**
     * Gives the SQL test a fresh directory, deleted after the test, so database files never carry
     * over between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The application context of the activity built in setup; the store classes and the file scan
     * read through it.
     */
    Context app;
    /**
     * The bridge object the page calls; every dispatch here uses the "md" namespace and passes
     * null as the callback name.
     */
    JsBridge2 md;

    @Before
    public void openRootWindow() {
        // The WebView cache outlives the activity, so it is cleared first; otherwise this test
        // could be handed the previous test's root window.
        MDBrowserCache.removeAllCacheWebview();
        // An installed app is signed; SafeAESTool keys its cipher on the signing certificate.
        Context context = RuntimeEnvironment.getApplication();
        // Writes one fixed signature into the package info Robolectric reports for this app, so
        // code that reads the signing certificate finds one.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("test-signing-certificate-0123456789abcdef".getBytes())};
        MDMainActivity activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        // Advances the main looper by two seconds so the work posted during startup runs before
        // the root window is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app = activity.getApplicationContext();
        // The shadow returns the object added under this name with addJavascriptInterface; the
        // cast fails if a different class was registered.
        md = (JsBridge2) shadowOf(activity.findWindow("root").getMainWebview()).getJavascriptInterface("mdDispatcher");
    }

    /**
     * Scans each file in the "mmkv" folder for the text as raw bytes. ISO-8859-1 maps every byte
     * to exactly one char, so binary content is never dropped or replaced during the search.
     */
    boolean storedPlainText(String text) throws Exception {
        File[] files = new File(app.getFilesDir(), "mmkv").listFiles();
        for (File f : files) {
            if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains(text)) return true;
        }
        return false;
    }

    @Test
    public void prefsAreKeptEncryptedSurviveANewStoreAndGoOnRemove() throws Exception {
        // setPrefs answers with the value it stored, so the page can confirm the write.
        assertEquals("secret-value", md.dispatch("md", "setPrefs", "{\"key\":\"b5\",\"value\":\"secret-value\"}", null));
        assertEquals("secret-value", md.dispatch("md", "getPrefs", "{\"key\":\"b5\"}", null));
        // Reading through CacheManager and MDSharedPreference directly shows that both see what
        // the bridge wrote, not a copy held by the bridge.
        assertEquals("secret-value", new CacheManager(app).getValue(app, "b5"));
        assertEquals("secret-value", new MDSharedPreference(app).get(app, "b5"));
        // The value must not appear as plain bytes in any store file, so it is encoded on disk.
        assertFalse(storedPlainText("secret-value"));

        // The return value of removePrefs is not checked; only its effect is, through getPrefs and
        // through CacheManager.
        md.dispatch("md", "removePrefs", "{\"key\":\"b5\"}", null);
        assertNull(md.dispatch("md", "getPrefs", "{\"key\":\"b5\"}", null));
        assertNull(new CacheManager(app).getValue(app, "b5"));
    }

    @Test
    public void objectValueIsStoredAsJsonAndEmptyValueRemoves() {
        // A JSON object value is kept as its serialized text, so both setPrefs and getPrefs return
        // the string {"a":1}.
        assertEquals("{\"a\":1}", md.dispatch("md", "setPrefs", "{\"key\":\"obj\",\"value\":{\"a\":1}}", null));
        assertEquals("{\"a\":1}", md.dispatch("md", "getPrefs", "{\"key\":\"obj\"}", null));
        // An empty string value is answered with "" and deletes the key, so the next getPrefs
        // gives null rather than "".
        assertEquals("", md.dispatch("md", "setPrefs", "{\"key\":\"obj\",\"value\":\"\"}", null));
        assertNull(md.dispatch("md", "getPrefs", "{\"key\":\"obj\"}", null));
    }

    @Test
    public void scopedPrefsAreKeptApartFromPlainOnesAndClearedByScope() {
        // The same key "s" is written once plainly and once scoped; reading each back shows the
        // two live in separate namespaces.
        md.dispatch("md", "setPrefs", "{\"key\":\"s\",\"value\":\"plain\"}", null);
        md.dispatch("md", "setmPrefs", "{\"key\":\"s\",\"value\":\"scoped\"}", null);
        assertEquals("scoped", md.dispatch("md", "getmPrefs", "{\"key\":\"s\"}", null));
        assertEquals("plain", md.dispatch("md", "getPrefs", "{\"key\":\"s\"}", null));
        // getScoped with true reads the scoped namespace directly and matches what the bridge
        // wrote.
        assertEquals("scoped", new CacheManager(app).getScoped(app, "s", true));

        // removemPrefs takes no params and clears the whole scoped set; the plain "s" must survive
        // it.
        md.dispatch("md", "removemPrefs", null, null);
        assertNull(md.dispatch("md", "getmPrefs", "{\"key\":\"s\"}", null));
        assertEquals("plain", md.dispatch("md", "getPrefs", "{\"key\":\"s\"}", null));
    }

    @Test
    public void privacyGrantAndRememberedSslChoicesAreReadAsWritten() {
        // With nothing stored the bridge answers the string "false"; setting notFirstPermission
        // through PreferenceStore flips the answer, so the status is read from that flag.
        assertEquals("false", md.dispatch("md", "getPrivacyGrantStatus", null, null));
        new PreferenceStore(app).putBoolean("notFirstPermission", true);
        assertEquals("true", md.dispatch("md", "getPrivacyGrantStatus", null, null));

        SslAddressManager ssl = SslAddressManager.getInstance();
        // The address is saved with a path and a query, yet a different path on the same host and
        // port still counts as ignored, while port 9443 does not. The path and query take no part
        // in the match; the port does.
        ssl.addAddress(app, "https://127.0.0.1:8443/page?x=1");
        assertTrue(ssl.isAddressIgnored(app, "https://127.0.0.1:8443/other"));
        assertFalse(ssl.isAddressIgnored(app, "https://127.0.0.1:9443/"));
        // Removing by the bare origin undoes an add that was made with a full URL.
        ssl.removeAddress(app, "https://127.0.0.1:8443/");
        assertFalse(ssl.isAddressIgnored(app, "https://127.0.0.1:8443/"));
        // The global switch is checked in both directions, so a value stuck at true cannot pass.
        ssl.setIgnoreSsl(app, true);
        assertTrue(ssl.isIgnoreSsl(app));
        ssl.setIgnoreSsl(app, false);
        assertFalse(ssl.isIgnoreSsl(app));
    }

    @Test
    public void databaseIsOpenedWrittenQueriedRolledBackAndClosed() throws Exception {
        String dir = tmp.newFolder("db").getAbsolutePath();
        // The shared name and path fields, so every call targets the same b6.db file in the temp
        // folder.
        String db = "\"name\":\"b6.db\",\"path\":\"" + dir + "\"";
        // openDatabase, executeSql, transaction and closeDatabase all answer exactly
        // {"status":true} on success.
        assertEquals("{\"status\":true}", md.dispatch("md", "openDatabase", "{" + db + "}", null));
        assertEquals("{\"status\":true}", md.dispatch("md", "executeSql",
                "{" + db + ",\"sql\":\"create table t(id integer, name text)\"}", null));
        md.dispatch("md", "executeSql", "{" + db + ",\"sql\":\"insert into t values(1,'a')\"}", null);
        // a millisecond time and a text with a quote
        md.dispatch("md", "executeSql", "{" + db + ",\"sql\":\"insert into t values(1700000000000,'b\\\"')\"}", null);
        // The id 1700000000000 is outside int range, so it must come back as a long. The name b"
        // checks that the quote is escaped in the JSON reply.
        String select = "{" + db + ",\"sql\":\"select id, name from t order by id\"}";
        // Expected rows in id order. Comparing parsed JSON rather than raw text lets key order and
        // spacing differ.
        String rows = "[{\"id\":1,\"name\":\"a\"},{\"id\":1700000000000,\"name\":\"b\\\"\"}]";
        assertEquals(JSON.parse("{\"status\":true,\"data\":" + rows + "}"), JSON.parse(md.dispatch("md", "selectSql", select, null)));
        // A real value must come back with its digits intact, not rounded or in a form that parses
        // to a different number.
        assertEquals(JSON.parse("{\"status\":true,\"data\":[{\"v\":1234567.89}]}"),
                JSON.parse(md.dispatch("md", "selectSql", "{" + db + ",\"sql\":\"select 1234567.89 as v\"}", null)));
        // queryJson returns only the row array for the same name and path, without the status
        // wrapper.
        assertEquals(JSON.parse(rows), JSON.parse(new SqliteDBControl().queryJson("b6.db", dir, "select id, name from t order by id", app)));

        // A failing statement gives status false plus the SQLite message, which names the missing
        // table.
        String bad = md.dispatch("md", "executeSql", "{" + db + ",\"sql\":\"insert into nowhere values(1)\"}", null);
        assertTrue(bad, bad.startsWith("{\"status\":false,\"msg\":\"") && bad.contains("nowhere"));

        // Inside the transaction, one valid insert runs and one malformed statement fails. The
        // rollback must still undo row 3, so the select afterwards returns only the first two
        // rows.
        assertEquals("{\"status\":true}", md.dispatch("md", "transaction", "{" + db + ",\"operation\":\"begin\"}", null));
        md.dispatch("md", "executeSql", "{" + db + ",\"sql\":\"insert into t values(3,'c')\"}", null);
        assertTrue(md.dispatch("md", "executeSql", "{" + db + ",\"sql\":\"insert into t values(\"}", null)
                .startsWith("{\"status\":false"));
        md.dispatch("md", "transaction", "{" + db + ",\"operation\":\"rollback\"}", null);
        assertEquals(JSON.parse("{\"status\":true,\"data\":" + rows + "}"), JSON.parse(md.dispatch("md", "selectSql", select, null)));

        // After close, executeSql on the same database answers a bare {"status":false} with no
        // msg, and a second close fails the same way.
        assertEquals("{\"status\":true}", md.dispatch("md", "closeDatabase", "{" + db + "}", null));
        assertEquals("{\"status\":false}", md.dispatch("md", "executeSql",
                "{" + db + ",\"sql\":\"insert into t values(4,'d')\"}", null));
        assertEquals("{\"status\":false}", md.dispatch("md", "closeDatabase", "{" + db + "}", null));
    }

    @Test
    public void aKeyRemovedBeforeItsQueuedWriteRanStaysRemoved() throws Exception {
        // The three fields are set by hand instead of through init. The executor is built as (1,
        // 1) so that queued tasks run in the order they were queued.
        PersistentKeyValueCache cache = new PersistentKeyValueCache(app);
        // as init sets them up (init's own reading of the whole store is not what this is about)
        cache.executor = new ThreadPoolUtils(1, 1);
        cache.memoryCache = new ConcurrentHashMap<>();
        cache.persistentStore = new MDSharedPreference(app);
        // The first task blocks on hold, so the write queued by put waits behind it while remove
        // runs.
        CountDownLatch hold = new CountDownLatch(1);
        cache.executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        cache.put("b5q", "v");
        cache.remove("b5q");
        hold.countDown();
        // This task is queued after the write, so once it has counted down, the earlier write has
        // run as well.
        CountDownLatch done = new CountDownLatch(1);
        cache.executor.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The store must not hold the key: a write that runs late must not bring back what remove
        // deleted.
        assertNull(cache.persistentStore.get(app, "b5q"));
    }

    @Test
    public void batchedInsertsOfEitherCaseReachTheDatabase() {
        // create(null) opens an in-memory database that exists only until it is closed.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table t(a,b)");
        BatchInsertLogic batch = new BatchInsertLogic();
        // Flushing before any statement has been added must pass without error.
        batch.flushBatches("db", "app", db);
        // Upper- and lower-case keywords must both parse, and all three statements are added under
        // the same "db" and "app" arguments.
        batch.addStatement("db", "app", batch.parseInsert("INSERT INTO t(a,b) VALUES(1,'x')"));
        batch.addStatement("db", "app", batch.parseInsert("insert into t(a,b) values(2,'y')"));
        batch.addStatement("db", "app", batch.parseInsert("insert into t(a,b) values(3,'z')"));
        batch.flushBatches("db", "app", db);
        // A count of three means every parsed insert reached the table on the second flush.
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "t"));
    }
}
