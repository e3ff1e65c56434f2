/*
 * Tests the bridge from a page's side. It opens MDMainActivity, takes the JsBridge2 registered as
 * "mdDispatcher" on a window's MDWebview, and calls dispatch(module, action, params, callbackId).
 * A sync action returns its string. An async one returns null and answers later by evaluating a
 * script that calls md.callByMDNativie(callbackId, data, null) inside a zero-delay setTimeout.
 * lastScript idles the looper so that script has been evaluated before it is read. The tests cover
 * built-in actions, unknown names, a module listed in module.json, a module found by reflection,
 * and events passed between two windows.
 */
package com.pelronor.hybird.md.engine.bridge;

import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.pelronor.JsBridge2;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** A page's call through the "mdDispatcher" object of its window's WebView, and its answer. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeDispatchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MDMainActivity activity;
    MDWebview root;

    /**
     * Clearing the static WebView cache first keeps an earlier test's windows from being reused.
     * The two-second idle lets the root window finish opening.
     */
    @Before
    public void openRootWindow() {
        MDBrowserCache.removeAllCacheWebview();
        activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        root = activity.findWindow("root").getMainWebview();
    }

    static JsBridge2 dispatcher(MDWebview webview) {
        return (JsBridge2) shadowOf(webview).getJavascriptInterface("mdDispatcher");
    }

    static String lastScript(MDWebview webview) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webview).getLastEvaluatedJavascript();
    }

    @Test
    public void syncActionReturnsItsStringAndAsyncOneAnswersThroughCallByMDNativie() {
        JsBridge2 md = dispatcher(root);
        assertNotNull(md);

        // The answer follows DEVELOPMENT_SETTINGS_ENABLED: "false" before it is set and "true"
        // once it is 1.
        assertEquals("false", md.dispatch("md", "isDeveloperModel", null, null));
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertEquals("true", md.dispatch("md", "isDeveloperModel", null, null));

        // canGoBack answers asynchronously; a freshly opened root has no history, so callback 7
        // receives status false.
        assertNull(md.dispatch("md", "canGoBack", null, "7"));
        assertEquals("setTimeout(function(){md.callByMDNativie('7','{\\\"status\\\":false}',null)},0)",
                lastScript(root));
    }

    @Test
    public void unknownActionOrModuleAnswersNullWithoutThrowing() {
        JsBridge2 md = dispatcher(root);
        // An unknown action returns null whether or not a callback id is given, and so does an
        // unknown module.
        assertNull(md.dispatch("md", "noSuchAction", "{}", "8"));
        assertNull(md.dispatch("md", "noSuchAction", "{}", null));
        assertNull(md.dispatch("noSuchModule", "toast", "{}", "9"));
    }

    @Test
    public void moduleListedInModuleJsonIsLoadedAndAnswers() throws Exception {
        File f = tmp.newFile("a.txt");
        // fileManager is not registered by the test, so the answer shows modules listed in
        // module.json are loaded and reached by name.
        String answer = dispatcher(root).dispatch("fileManager", "exist",
                "{\"path\":\"" + f.getAbsolutePath() + "\"}", null);
        assertNotNull(answer);
        assertTrue(answer, answer.contains("\"exist\":true"));
    }

    /** A module without its own dispatch: its methods are found by name and run by their return type. */
    public static class EchoModule extends MDModule {
        public EchoModule(android.content.Context context, MDWebview webview) {
            super(context, webview);
        }

        /**
         * Returns a String, so dispatch hands the value straight back as a sync result.
         */
        public String echo(String params, String callbackId) {
            return params;
        }

        /**
         * Returns void, so dispatch gives null and the answer goes out through the callback
         * script.
         */
        public void later(String params, String callbackId) {
            excuteCallback(callbackId, params, null);
        }
    }

    @Test
    public void moduleMethodsAreFoundByNameAndRunSyncOrAsyncByReturnType() {
        // Putting the module straight into the manager's map under "echo" makes it reachable
        // without any module.json entry.
        root.getMdModleManager().getModules().put("echo", new EchoModule(activity, root));
        JsBridge2 md = dispatcher(root);
        assertEquals("x", md.dispatch("echo", "echo", "x", null));
        assertNull(md.dispatch("echo", "later", "y", "3"));
        assertEquals("setTimeout(function(){md.callByMDNativie('3','y',null)},0)", lastScript(root));
        // A name with no matching method gives null instead of throwing.
        assertNull(md.dispatch("echo", "missing", "z", "4"));
    }

    @Test
    public void pageEventPassesBetweenWindowsUntilRemoved() throws Exception {
        JsBridge2 md = dispatcher(root);
        Thread.sleep(450); // MDFragmentManager ignores a window opened within 400 ms (wall clock) of the last
        md.dispatch("md", "openWin", "{\"name\":\"second\",\"url\":\"second.html\"}", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MDWebview second = activity.findWindow("second").getMainWebview();
        JsBridge2 md2 = dispatcher(second);

        // The second window registers for "ping" under callback 5; the event list then includes
        // it.
        md2.dispatch("md", "addEventListener", "{\"name\":\"ping\"}", "5");
        assertTrue(md2.dispatch("md", "getEventList", "{}", null).contains("ping"));

        // Sent from the root, the event reaches the second window's callback 5 with the extra as
        // its data.
        md.dispatch("md", "sendEvent", "{\"name\":\"ping\",\"extra\":\"hello\"}", null);
        assertEquals("setTimeout(function(){md.callByMDNativie('5','hello',null)},0)", lastScript(second));

        md2.dispatch("md", "removeEventListener", "{\"name\":\"ping\"}", null);
        md.dispatch("md", "sendEvent", "{\"name\":\"ping\",\"extra\":\"again\"}", null);
        // String.valueOf covers a null last script. After removal, the second send produces no
        // script carrying "again".
        assertFalse(String.valueOf(lastScript(second)).contains("again"));
        assertFalse(md2.dispatch("md", "getEventList", "{}", null).contains("ping"));
    }
}
