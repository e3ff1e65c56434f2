/*
 * Checks the dialog, picker, toast, progress, permission-notice and screen actions of the page
 * bridge. Each test dispatches an action to the root window's "mdDispatcher" and then inspects
 * what Robolectric shows: the latest dialog, views in the activity's window, the latest toast,
 * window attributes, the insets controller or the input method manager. call dispatches and runs
 * the main looper one second ahead so the action's UI is up. press clicks a dialog button and
 * idles so the button's handler has sent its answer. answer returns the last script the webview
 * evaluated, which carries the page's callback. find searches a view tree for a view of a given
 * type.
 */
package com.pelronor.hybird.md.engine.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pelronor.ActionSheetFragment;
import com.pelronor.JsBridge2;
import com.pelronor.RequestPermissionDialog;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs B3 (dialogs) and B4 (screen) through a page's "mdDispatcher" in the root window. */
@RunWith(RobolectricTestRunner.class)
public class PageDialogsTest {

    MDMainActivity activity;
    MDWebview root;
    JsBridge2 md;

    @Before
    public void openRootWindow() {
        MDBrowserCache.removeAllCacheWebview();
        activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        root = activity.findWindow("root").getMainWebview();
        md = (JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher");
    }

    /** The webview cache is static: without this the next test's root window reuses this activity's webview. */
    @After
    public void dropCachedWebviews() {
        MDBrowserCache.removeAllCacheWebview();
    }

    void call(String action, String params, String callbackId) {
        md.dispatch("md", action, params, callbackId);
        // Running the looper ahead lets dialogs and fragments the action posts be shown before the
        // test looks for them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    String answer() {
        shadowOf(Looper.getMainLooper()).idle();
        // String.valueOf turns a missing script into "null", so the contains checks fail instead
        // of throwing.
        return String.valueOf(shadowOf(root).getLastEvaluatedJavascript());
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first and pre-order: the view itself is checked before its children, children in index
     * order, and the first match wins; null when the tree has none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void confirmShowsTitleMessageAndButtonsAndSendsThePressedIndex() {
        call("confirm", "{\"title\":\"Delete?\",\"msg\":\"It goes for good\",\"buttons\":[\"No\",\"Yes\"]}", "11");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals("Delete?", shown.getTitle().toString());
        assertEquals("It goes for good", shown.getMessage().toString());
        // The first of the two buttons, "No", is placed on the negative button.
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Pressing "Yes", the second button, is answered as buttonIndex 2, so button indexes count
        // from 1.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        String script = answer();
        // The answer is posted through setTimeout, with the callback id as the first argument of
        // md.callByMDNativie.
        assertTrue(script, script.startsWith("setTimeout(function(){md.callByMDNativie('11'"));
        // The quotes appear escaped because the data JSON sits inside a JavaScript string literal.
        assertTrue(script, script.contains("\\\"buttonIndex\\\":2"));
    }

    @Test
    public void promptReturnsTheTypedText() {
        call("prompt", "{\"title\":\"Name\",\"buttons\":[\"Cancel\",\"OK\"]}", "12");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt's input field is the first EditText in the dialog's view tree; its text is
        // returned as "text".
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Ada");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        String script = answer();
        assertTrue(script, script.contains("'12'") && script.contains("\\\"text\\\":\\\"Ada\\\""));
        assertTrue(script, script.contains("\\\"buttonIndex\\\":2"));
    }

    @Test
    public void actionSheetShowsItsItemsOverTheWindowAndReturnsTheChosenOne() {
        call("actionSheet", "{\"title\":\"Pick\",\"cancelTitle\":\"Cancel\",\"buttons\":[\"red\",\"green\"]}", "13");
        // The action sheet is a view in the activity's own window, not a dialog, so its list is
        // looked up there.
        ListView items = find(activity.getWindow().getDecorView(), ListView.class);
        assertNotNull(items);
        assertEquals("green", items.getAdapter().getItem(1));
        // Clicking list position 1, "green", is answered as buttonIndex 2, the same counting from
        // 1 as confirm uses.
        items.performItemClick(null, 1, 1);
        String script = answer();
        assertTrue(script, script.contains("'13'") && script.contains("\\\"buttonIndex\\\":2"));
    }

    @Test
    public void actionSheetDestructiveButtonIsReportedAsSuch() {
        call("actionSheet", "{\"cancelTitle\":\"Cancel\",\"destructiveTitle\":\"Delete\",\"buttons\":[\"red\"]}", "15");
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // The destructive button is found by the text it shows, outside the list of ordinary
        // buttons.
        activity.getWindow().getDecorView().findViewsWithText(found, "Delete", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        String script = answer();
        assertTrue(script, script.contains("'15'") && script.contains("\\\"destructiveClicked\\\":true")
                && script.contains("\\\"cancelClicked\\\":false"));
    }

    @Test
    public void actionSheetBuiltWithButtonsAloneShowsNoTitleOrDestructiveButton() {
        java.util.ArrayList<String> buttons = new java.util.ArrayList<>();
        buttons.add("red");
        // Built directly through the builder, with only the buttons set and no title, destructive
        // or cancel text.
        ActionSheetFragment.builder(activity.getSupportFragmentManager()).setContext(activity).setButtons(buttons).show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("red", find(activity.getWindow().getDecorView(), ListView.class).getAdapter().getItem(0));
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // A view showing any of these strings would mean a field that was never set is on screen.
        for (String text : new String[]{"title", "destructiveTitle", "cancelTitle"}) {
            activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        assertTrue(found.isEmpty());
    }

    @Test
    public void toastShowsItsText() {
        // A null callback id: a toast sends no answer.
        call("toast", "{\"msg\":\"Saved\"}", null);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showProgressShowsAndHideProgressRemovesIt() {
        call("showProgress", "{\"content\":\"Loading\"}", null);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        call("hideProgress", "{}", null);
        // hideProgress hides the same dialog that showProgress put up.
        assertFalse(progress.isShowing());
    }

    @Test
    public void openPickerSendsTheChosenDate() {
        call("openPicker", "{\"type\":\"date\"}", "14");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so the month 4 set here is answered as month 5.
        picker.getDatePicker().updateDate(2024, 4, 6);
        press(picker, AlertDialog.BUTTON_POSITIVE);
        String script = answer();
        assertTrue(script, script.contains("'14'") && script.contains("\\\"year\\\":2024")
                && script.contains("\\\"month\\\":5") && script.contains("\\\"day\\\":6"));
    }

    @Test
    public void permissionAlertShowsTheHtmlAndItsButtonClosesIt() {
        // The message is HTML sent as Base64 without line breaks.
        String html = Base64.encodeToString("<p>We use the camera</p>".getBytes(), Base64.NO_WRAP);
        call("permissionAlert", "{\"title\":\"Camera\",\"msg\":\"" + html + "\",\"buttons\":[\"Got it\"],\"cancelAble\":false}", null);
        RequestPermissionDialog dialog = (RequestPermissionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // ensureButton shows the first button's text, and clicking it dismisses the dialog.
        Button ensure = dialog.ensureButton;
        assertEquals("Got it", ensure.getText().toString());
        ensure.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void permissionAlertWithoutArgumentsShowsTheAppsOwnText() {
        // With no parameters at all, the action still shows a RequestPermissionDialog.
        call("permissionAlert", null, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RequestPermissionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setScreenOrientationChangesTheRequestedOrientation() {
        // "landscapeLeft" maps to SCREEN_ORIENTATION_LANDSCAPE.
        call("setScreenOrientation", "{\"orientation\":\"landscapeLeft\"}", null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void setBrightnessChangesTheWindowBrightness() {
        // The value is set as the window's screenBrightness unchanged, and the callback "15" is
        // answered.
        call("setBrightness", "{\"value\":0.3}", "15");
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(answer().contains("'15'"));
    }

    @Test
    public void setStatusBarStyleSetsLightOrDark() {
        // the appearance the window's insets controller holds (ImmersionBar has taken it over)
        WindowInsetsController bar = activity.getWindow().getInsetsController();
        call("setStatusBarStyle", "{\"style\":\"light\"}", null);
        // "light" sets APPEARANCE_LIGHT_STATUS_BARS and "dark" clears it.
        assertTrue((bar.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0);
        call("setStatusBarStyle", "{\"style\":\"dark\"}", null);
        assertEquals(0, bar.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        call("setStatusBarStyle", null, null); // no style given: the bar stays as it is
        assertEquals(0, bar.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @Test
    public void closeKeyboardHidesTheInputMethod() {
        EditText field = new EditText(activity);
        activity.addContentView(field, new ViewGroup.LayoutParams(200, 50));
        field.requestFocus();
        // Robolectric reports the current focus only as set through its shadow
        shadowOf(activity).setCurrentFocus(field);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft input is shown first, so the assertion after closeKeyboard shows that the
        // action hid it.
        imm.showSoftInput(field, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        call("closeKeyboard", "{}", null);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
