/*
 * Drives MDMainActivity under Robolectric with a shadow WebView that records every URL load and
 * script evaluation, so tests can check which pages each webview loads and which scripts reach it.
 * Each test starts from a new activity after emptying the webview cache, then idles the main
 * looper two seconds before looking up the "root" window. Helpers wait out the 400 ms open guard,
 * idle the looper so fragment work runs, and call the WebViewClient's page callbacks directly
 * because the shadow never loads a page. The tests then check window stacking, frames, frame
 * groups, script routing, title-bar events, alerts, file choosing, permissions and link handling
 * through MDWindow, MDFragmentManager and MDWebview.
 */
package com.pelronor.hybird.md.engine.window;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.pelronor.JsBridge;
import com.pelronor.ScrollableViewPager;
import com.pelronor.hybird.md.engine.entity.NavBtnInfo;
import com.pelronor.hybird.md.engine.entity.NativePage;
import com.pelronor.hybird.md.engine.entity.NavigationBar;
import com.pelronor.hybird.md.engine.entity.Rect;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.mdmodule.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Windows, frames and frame groups of MDMainActivity, through MDWindow and MDFragmentManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MDWindowTest.RecordingWebView.class)
public class MDWindowTest {

    /** Keeps every script a WebView is asked to run and every URL it is asked to load, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Grows across the whole test and includes scripts run by the code under test, so tests
         * clear it before a step when they only want that step's scripts.
         */
        public final List<String> scripts = new ArrayList<>();
        public final List<String> loads = new ArrayList<>();

        /**
         * Records the URL before delegating, so the base shadow's getLastLoadedUrl keeps working
         * alongside the recorded list.
         */
        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            loads.add(url);
            super.loadUrl(url, headers);
        }

        /**
         * Records the script before delegating, so getLastEvaluatedJavascript on the base shadow
         * still reports it.
         */
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Tests add query strings such as ?w=1 or ?p=2 so that each webview's last loaded URL shows
     * which page it got.
     */
    static final String PAGE = "file:///android_asset/widget/index.html";

    ActivityController<MDMainActivity> controller;
    MDMainActivity activity;
    MDFragmentManager fm;
    MDWindow root;

    @Before
    public void openRoot() {
        // The cache outlives any single activity, so it is emptied before the new activity is
        // built.
        MDBrowserCache.removeAllCacheWebview();
        // setup() takes the activity through create, start and resume; the two-second idle then
        // runs posted work, so the root window exists before findWindowFragment looks it up.
        controller = Robolectric.buildActivity(MDMainActivity.class).setup();
        activity = controller.get();
        idle(2000);
        fm = activity.getMdFragmentManager();
        root = fm.findWindowFragment("root");
    }

    /** Destroying the activity empties the webview cache, which outlives it. */
    @After
    public void destroy() {
        controller.destroy();
    }

    /**
     * Advances the main looper's simulated clock by ms and runs every task that falls due, which
     * is how fragment transactions and posted callbacks complete in these tests.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static RecordingWebView recorded(MDWebview webview) {
        return Shadow.extract(webview);
    }

    static List<String> scripts(MDWebview webview) {
        return recorded(webview).scripts;
    }

    /**
     * The name is the key that findWindowFragment and getFrames use, and url and realUrl are set
     * to the same value.
     */
    static WindowParam page(String name, String url) {
        WindowParam p = new WindowParam();
        p.name = name;
        p.url = url;
        p.realUrl = url;
        return p;
    }

    /** MDFragmentManager drops an open that follows the last one within 400 ms of wall time. */
    static void pastClickSpace() {
        try {
            // The guard measures wall time, so idling the looper's simulated clock would not pass
            // it; 450 ms leaves a 50 ms margin over the 400 ms limit.
            Thread.sleep(450);
        } catch (InterruptedException e) {
            // An interrupted sleep may end inside the guard, so the test fails here instead of
            // being silently dropped later.
            throw new AssertionError(e);
        }
    }

    /**
     * Sleep, open from root, idle for the transaction, then look up by name; this returns null if
     * the open was dropped.
     */
    MDWindow openWindow(WindowParam param) {
        pastClickSpace();
        root.openWindow(param);
        idle(1000);
        return fm.findWindowFragment(param.name);
    }

    /** What the WebView would report once its page has loaded. */
    static void finishLoading(MDWebview webview) {
        // The client is the one the webview registered, and the started and finished calls get the
        // last loaded URL, as a real load would report it.
        WebViewClient client = shadowOf(webview).getWebViewClient();
        client.onPageStarted(webview, shadowOf(webview).getLastLoadedUrl(), null);
        client.onPageFinished(webview, shadowOf(webview).getLastLoadedUrl());
    }

    @Test
    public void openedWindowLoadsItsUrlAndGetsTheBridgeOnPageFinishedThenCloseWinReturnsToRoot() {
        MDWindow win = openWindow(page("win1", PAGE + "?w=1"));

        assertNotNull(win);
        assertSame(win, fm.getTopWindowFragment());
        assertTrue(root.isHidden());
        MDWebview webview = win.getMainWebview();
        assertEquals(PAGE + "?w=1", shadowOf(webview).getLastLoadedUrl());
        assertEquals("win1", webview.getName());
        assertSame(win, webview.getMdWindow());

        // Clearing first limits the checks below to scripts run from the page callbacks.
        scripts(webview).clear();
        finishLoading(webview);
        List<String> run = scripts(webview);
        assertTrue(run.contains(JsBridge.bridgeScript));
        // The view-create script must come after the last bridge injection, so the page has the
        // bridge when it is told it was created.
        assertTrue(run.indexOf(JsBridge.viewCreateScript) > run.lastIndexOf(JsBridge.bridgeScript));
        assertEquals(View.VISIBLE, webview.getVisibility());

        // Closing with a null param pops back to root, which is shown again, and the closed page
        // receives the view-close script.
        win.closeWindow(null);
        idle(1000);
        assertSame(root, fm.getTopWindowFragment());
        assertNull(fm.findWindowFragment("win1"));
        assertFalse(root.isHidden());
        assertTrue(scripts(webview).contains(JsBridge.viewCloseScript));
    }

    @Test
    public void windowLoadsItsPageOnceAndOpensWithinTheClickSpaceAreDropped() {
        MDWindow win = openWindow(page("win1", PAGE));
        // Exactly one recorded load shows the window loads its page once on open.
        assertEquals(1, recorded(win.getMainWebview()).loads.size());

        pastClickSpace();
        // The win3 open follows win2 with no sleep, so it falls inside the 400 ms guard; only win2
        // is created.
        root.openWindow(page("win2", PAGE));
        root.openWindow(page("win3", PAGE));
        idle(100);
        assertNotNull(fm.findWindowFragment("win2"));
        assertNull(fm.findWindowFragment("win3"));

        // A hook that loads the page once the webview is ready leaves it the only load.
        MDConstants.reWebview = (webview, listener) -> listener.onPageReady();
        // reWebview is static, so the finally block clears it; otherwise it would leak into every
        // later test in the same process.
        try {
            assertEquals(1, recorded(openWindow(page("win4", PAGE)).getMainWebview()).loads.size());
        } finally {
            MDConstants.reWebview = null;
        }
    }

    @Test
    public void frameOpensAtItsRectInsideTheWindowAndCloses() {
        // Rect values are CSS pixels, and the layout params are compared with parseCssPx of each
        // value for this activity.
        WindowParam frame = page("f1", PAGE + "?f=1");
        frame.rect = new Rect();
        frame.rect.x = 10;
        frame.rect.y = 20;
        frame.rect.w = 100;
        frame.rect.h = 200;
        root.openFrame(root.getMainWebview().getMdModleManager(), frame);
        idle(100);

        MDBrowser browser = (MDBrowser) root.getFrames().get("f1");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) browser.getLayoutParams();
        assertEquals(MDNativeUtils.parseCssPx(100, activity), lp.width);
        assertEquals(MDNativeUtils.parseCssPx(200, activity), lp.height);
        assertEquals(MDNativeUtils.parseCssPx(10, activity), lp.leftMargin);
        assertEquals(MDNativeUtils.parseCssPx(20, activity), lp.topMargin);
        // The frame must sit in the same container as the window's main browser, at the given
        // margins.
        ViewGroup container = (ViewGroup) root.getMainMDBrowser().getParent();
        assertSame(container, browser.getParent());
        MDWebview webview = browser.getMdWebview();
        assertEquals(PAGE + "?f=1", shadowOf(webview).getLastLoadedUrl());
        assertSame(root, webview.getMdWindow());

        // No idle is needed, because closeFrame removes the map entry and detaches the view before
        // it returns.
        root.closeFrame("f1");
        assertNull(root.getFrames().get("f1"));
        assertNull(browser.getParent());

        // A native page whose module name matches no module adds no entry to the frames map.
        WindowParam nativeFrame = page("n1", null);
        nativeFrame.isNativePage = true;
        nativeFrame.mNativePage = new NativePage();
        nativeFrame.mNativePage.moduleName = "nosuchmodule";
        root.openFrame(root.getMainWebview().getMdModleManager(), nativeFrame);
        assertNull(root.getFrames().get("n1"));
    }

    @Test
    public void frameGroupShowsItsPagesAndSwitchesIndex() {
        WindowParam group = page("g", null);
        group.frames = new ArrayList<>();
        group.frames.add(page("p1", PAGE + "?p=1"));
        group.frames.add(page("p2", PAGE + "?p=2"));
        MDWebview rootWebview = root.getMainWebview();
        // The last two arguments are the name of the webview to call back and the callback id,
        // "cbg".
        root.openFrameGroup(rootWebview, group, rootWebview.getName(), "cbg");
        idle(500);

        ViewPager pager = root.getView().findViewById(R.id.view_page);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        MDWebview p1 = ((MDBrowser) root.getFrames().get("p1")).getMdWebview();
        assertEquals(PAGE + "?p=1", shadowOf(p1).getLastLoadedUrl());
        // Only the first page of the group is loaded up front, once.
        assertEquals(1, recorded(p1).loads.size());

        // The group is chosen by the name "g"; index 1 selects the second page.
        WindowParam index = page("g", null);
        index.index = 1;
        root.setFrameGroupIndex(index);
        idle(500);
        assertEquals(1, pager.getCurrentItem());
        MDWebview p2 = ((MDBrowser) root.getFrames().get("p2")).getMdWebview();
        assertEquals(PAGE + "?p=2", shadowOf(p2).getLastLoadedUrl());
        assertTrue(scripts(p2).contains(JsBridge.viewOpenScript));
        // The callback carries {"name":"p2","index":1}; each \\\" in the Java source becomes \" in
        // the script, escaping the JSON quotes inside the single-quoted JS argument.
        assertTrue(scripts(rootWebview).contains(
                "setTimeout(function(){md.callByMDNativie('cbg','{\\\"name\\\":\\\"p2\\\",\\\"index\\\":1}',null)},0)"));

        root.closeFrameGroup("g");
        // Closing the group removes its pager from the window's view tree.
        assertNull(root.getView().findViewById(R.id.view_page));
    }

    @Test
    public void aRendererEndedByTheSystemBuildsTheRootWindowAnew() {
        MDWebview gone = root.getMainWebview();
        // Setup opened the root well inside the 400 ms guard; waiting keeps the rebuild, which
        // opens the root again, from being dropped.
        pastClickSpace();
        // didCrash false reports a renderer ended by the system rather than a crash, and the
        // client must return true to claim it handled the loss.
        assertTrue(shadowOf(gone).getWebViewClient().onRenderProcessGone(gone, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return false;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        }));
        idle(2000);
        // After the rebuild, the window named "root" has a different main webview from the one
        // that was lost.
        assertNotSame(gone, activity.getMdFragmentManager().findWindowFragment("root").getMainWebview());
    }

    @Test
    public void execScriptReachesTheNamedWindowOrItsFrame() {
        MDWindow win = openWindow(page("win1", PAGE));
        WindowParam frame = page("f1", PAGE);
        win.openFrame(win.getMainWebview().getMdModleManager(), frame);
        MDWebview frameWebview = ((MDBrowser) win.getFrames().get("f1")).getMdWebview();

        // The arguments are window name, frame name or null, and script; an unknown window name
        // changes none of the webviews checked below.
        root.execScript("win1", null, "window.a=1");
        root.execScript("win1", "f1", "window.b=2");
        root.execScript("nosuchwin", null, "window.c=3");

        assertTrue(scripts(win.getMainWebview()).contains("window.a=1"));
        assertFalse(scripts(win.getMainWebview()).contains("window.b=2"));
        assertTrue(scripts(frameWebview).contains("window.b=2"));
        assertFalse(scripts(root.getMainWebview()).contains("window.a=1"));
    }

    @Test
    public void titleBarButtonsSendTheirEventsToThePage() {
        // The title bar gets a title plus left, close and right buttons, with the right one using
        // the image type "more".
        WindowParam param = page("bar", PAGE);
        param.navigationBar = new NavigationBar();
        param.navigationBar.title = "T";
        param.navigationBar.leftBtn = new NavBtnInfo();
        param.navigationBar.closeBtn = new NavBtnInfo();
        param.navigationBar.rightBtn = new NavBtnInfo();
        param.navigationBar.rightBtn.imgType = "more";
        MDWindow win = openWindow(param);
        MDWebview webview = win.getMainWebview();
        // Each event name is mapped to the callback id that the page receives when that button is
        // clicked.
        webview.addEvent("navleftclicked", "L");
        webview.addEvent("navcloseclicked", "C");
        webview.addEvent("navrightclicked", "R");

        ViewGroup container = (ViewGroup) win.getMainMDBrowser().getParent();
        LinearLayout bar = (LinearLayout) container.getChildAt(0);
        // The bar has four children, and the clicks go to indices 0, 1 and 3.
        assertEquals(4, bar.getChildCount());
        for (int i : new int[]{0, 1, 3}) {
            bar.getChildAt(i).performClick();
        }
        idle(100);
        List<String> run = scripts(webview);
        // Each click calls the page back with null data and a null error.
        assertTrue(run.contains("setTimeout(function(){md.callByMDNativie('L',null,null)},0)"));
        assertTrue(run.contains("setTimeout(function(){md.callByMDNativie('C',null,null)},0)"));
        assertTrue(run.contains("setTimeout(function(){md.callByMDNativie('R',null,null)},0)"));
        // While the page listens for the close event, clicking close leaves the window open.
        assertSame(win, fm.getTopWindowFragment());

        // With no page listener, the close button closes the window.
        webview.removeEvent("navcloseclicked");
        bar.getChildAt(1).performClick();
        idle(1000);
        assertSame(root, fm.getTopWindowFragment());
    }

    @Test
    public void alertsOfAHiddenWindowWaitUntilItShowsAndThenComeOneAtATime() {
        MDWindow win = openWindow(page("win1", PAGE));
        UIAlertParam first = new UIAlertParam();
        first.msg = "first";
        UIAlertParam second = new UIAlertParam();
        second.msg = "second";
        // Root is hidden under win1 at this point, so both alerts are queued and no dialog is
        // shown.
        root.alert(first, activity);
        root.alert(second, activity);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        win.closeWindow(null);
        idle(1000);
        // Showing root again displays only the first alert.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());

        // getShownDialogs keeps every dialog ever shown, so a count of 2 after dismissing means
        // the second alert appeared only then.
        shown.dismiss();
        idle(100);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fileChooserSheetPicksFromTheAlbumAndHandsTheImageToThePage() {
        // CAMERA is granted so the chooser shows its sheet, unlike the denied case tested further
        // down.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MDWebview webview = root.getMainWebview();
        Uri[][] picked = new Uri[1][];
        shadowOf(webview).getWebChromeClient().onShowFileChooser(webview, uris -> picked[0] = uris, null);

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The id is resolved by resource name, and clicking it must start an ACTION_CHOOSER
        // intent.
        sheet.findViewById(MDResourcesUtil.getResIdID("ll_pick_album")).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        Uri image = Uri.parse("content://media/external/images/media/1");
        // A result carrying a single data URI reaches the page as a one-element array.
        activity.onActivityResult(MDActivity.CHOOSE_REQUEST, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked[0][0]);
    }

    @Test
    public void reopenedWindowComesLastInTheNamesAndSingleTopOnTopIsNotAddedAgain() {
        MDWindow win = openWindow(page("win1", PAGE));
        pastClickSpace();
        // With SINGLETOP on a window that is already on top, no second fragment is tagged "win1".
        win.startWindow(page("win1", PAGE), MDFragment.SINGLETOP);
        idle(1000);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "win1".equals(f.getTag())).count());

        // Opening win1 again after win2 moves win1 to the end of the name order, so win2 becomes
        // the previous window.
        openWindow(page("win2", PAGE));
        openWindow(page("win1", PAGE));
        assertEquals("win1", fm.getTopWindowName());
        assertEquals("win2", fm.getPreWindowName());
    }

    @Test
    public void eachFrameGroupKeepsItsOwnIndexCallbackAndScrolling() {
        MDWebview rootWebview = root.getMainWebview();
        for (String g : new String[]{"g1", "g2"}) {
            WindowParam group = page(g, null);
            group.frames = new ArrayList<>();
            group.frames.add(page(g + "p1", PAGE));
            group.frames.add(page(g + "p2", PAGE));
            // Each group gets its own callback id, "cbg1" or "cbg2", taken from its name.
            root.openFrameGroup(rootWebview, group, rootWebview.getName(), "cb" + g);
        }
        idle(500);

        WindowParam index = page("g1", null);
        index.index = 1;
        root.setFrameGroupIndex(index);
        idle(500);
        // Only g1 moved, and its callback names its second page, g1p2.
        assertTrue(scripts(rootWebview).contains(
                "setTimeout(function(){md.callByMDNativie('cbg1','{\\\"name\\\":\\\"g1p2\\\",\\\"index\\\":1}',null)},0)"));

        // findViewById returns the first pager in the tree, which the test takes to be g1's
        // because g1 was opened first.
        ScrollableViewPager pager = root.getView().findViewById(R.id.view_page);
        WindowParam attr = page("g1", null);
        attr.scrollEnabled = false;
        root.setFrameGroupAttr(attr);
        assertFalse(pager.getCanScroll());
        attr.scrollEnabled = true;
        root.setFrameGroupAttr(attr);
        assertTrue(pager.getCanScroll());
    }

    @Test
    public void schemeDataIsKeptAndAPhotoResultHandsOnEveryPickedImage() {
        activity.setSchemeData("page?a=1");
        assertEquals("page?a=1", activity.getSchemeData());

        Uri[][] picked = new Uri[1][];
        // The static callback is set directly, and a result carrying ClipData passes on every
        // item, in order.
        MDActivity.filePathCallback = uris -> picked[0] = uris;
        Uri first = Uri.parse("content://media/external/images/media/1");
        Uri second = Uri.parse("content://media/external/images/media/2");
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent data = new Intent();
        data.setClipData(clip);
        activity.onActivityResult(MDActivity.PHOTO_REQUEST, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{first, second}, picked[0]);
    }

    @Test
    public void onlyLocalPagesGetTheCameraAndADeniedFileChooserIsAnswered() {
        MDWebview webview = root.getMainWebview();
        WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        for (String origin : new String[]{"file:///", "https://example.com/"}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                @Override
                public Uri getOrigin() {
                    return Uri.parse(origin);
                }

                @Override
                public String[] getResources() {
                    return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
                }

                @Override
                public void grant(String[] resources) {
                    answers.add("grant " + origin);
                }

                @Override
                public void deny() {
                    answers.add("deny " + origin);
                }
            });
        }
        assertEquals(List.of("grant file:///", "deny https://example.com/"), answers);

        // picked starts as a non-null empty array, so a null afterwards proves the callback ran;
        // CAMERA is not granted in this test.
        Uri[][] picked = {new Uri[0]};
        chrome.onShowFileChooser(webview, uris -> picked[0] = uris, null);
        assertNull(picked[0]);
    }

    @Test
    public void webviewOfAFragmentActivityOpensPaymentLinksAndDownloads() {
        // A plain FragmentActivity hosts the webview here, not MDMainActivity.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MDWebview webview = new MDWebview(host);
        Intent pay = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startapp"));
        // Registering a resolver for the payment intent lets shouldOverrideUrlLoading start it,
        // with the same data URI.
        ResolveInfo payer = new ResolveInfo();
        payer.activityInfo = new ActivityInfo();
        payer.activityInfo.packageName = "com.example.pay";
        payer.activityInfo.name = "Pay";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(pay, payer);

        webview.shouldOverrideUrlLoading(pay.getDataString());
        assertEquals(pay.getData(), shadowOf(host).getNextStartedActivity().getData());
        // No resolver is registered for the https URL, and the check is on the toast text that the
        // download listener shows.
        webview.downloadListener.onDownloadStart("https://example.com/a.zip", "", "", "", 0);
        assertEquals("无可用浏览器，请安装浏览器", ShadowToast.getTextOfLatestToast());
    }
}
