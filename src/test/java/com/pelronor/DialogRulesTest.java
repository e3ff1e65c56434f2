/*
 * Tests the dialogs behind the bridge's alert, confirm, prompt and picker calls under Robolectric.
 * Each test builds the options from JSON with MDGsonUtil and shows a dialog through DialogStack or
 * PromptBuilder. It then takes that dialog from ShadowDialog.getLatestDialog and presses a button
 * or back. After each press it idles the main looper, so the queued click and dismiss work runs
 * before the checks. The activity and the stack are instance fields, so JUnit makes fresh ones for
 * each test method.
 */
package com.pelronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIDatePickerParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the bridge's alert, confirm, prompt and openPicker rest on, through the window's
 * DialogStack as MDWindow calls it, with options parsed from page JSON as JSBridge does.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogRulesTest {
    /**
     * Built through the full create, start and resume steps, so the dialogs have a live window to
     * attach to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final DialogStack stack = new DialogStack();

    private static <T> T parse(String json, Class<T> type) {
        return MDGsonUtil.getInstance().fromJson(json, type);
    }

    /**
     * The cast holds for the picker dialogs too, because DatePickerDialog and TimePickerDialog
     * both extend AlertDialog.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling after performClick lets the posted listener call and dismiss run; without it
     * isShowing could still read true and the recorded index would be missing.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonsAreNumberedFromOneInTheOrderThePageListsThem() {
        List<Integer> pressed = new ArrayList<>();
        stack.showConfirm(parse("{\"title\":\"T\",\"msg\":\"M\",\"buttons\":[\"a\",\"b\",\"c\"]}", UIAlertParam.class),
                activity, pressed::add, true);
        AlertDialog three = latest();
        // on screen from the left: neutral, negative, positive
        assertEquals("a", three.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("c", three.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(three, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(three.isShowing());

        // With two buttons the first fills the negative slot and the second the positive one.
        stack.showConfirm(parse("{\"buttons\":[\"取消\",\"确定\"]}", UIAlertParam.class), activity, pressed::add, true);
        AlertDialog two = latest();
        assertEquals("取消", two.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(two, AlertDialog.BUTTON_POSITIVE);

        // With no buttons a default positive labelled "确定" is supplied.
        stack.showConfirm(parse("{\"msg\":\"m\"}", UIAlertParam.class), activity, pressed::add, true);
        AlertDialog none = latest();
        assertEquals("确定", none.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(none, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(2, 2, 1), pressed);
    }

    @Test
    public void anAlertWithCancelAbleFalseStaysOnBackAndOneWithoutItCloses() {
        stack.showAlert(parse("{\"msg\":\"m\",\"cancelAble\":false}", UIAlertParam.class), activity, true);
        AlertDialog fixed = latest();
        // Back is sent straight to the dialog, and the idle runs any cancel it queues before
        // isShowing is read.
        fixed.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fixed.isShowing());
        // A dialog that ignores back still closes from its own button.
        press(fixed, AlertDialog.BUTTON_POSITIVE);
        assertFalse(fixed.isShowing());

        // Leaving out cancelAble leaves the dialog cancelable, so back dismisses it.
        stack.showAlert(parse("{\"msg\":\"m\"}", UIAlertParam.class), activity, true);
        AlertDialog loose = latest();
        loose.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loose.isShowing());
    }

    @Test
    public void aPromptReportsItsButtonAndTheWatcherHoldsTheTypedText() {
        final StringBuilder typed = new StringBuilder();
        List<Integer> pressed = new ArrayList<>();
        stack.showPrompt(parse("{\"title\":\"Name\",\"text\":\"preset\",\"buttons\":[\"取消\",\"确定\"]}", UIPromptParam.class),
                activity, pressed::add, new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clearing first makes typed hold the field's whole current text, not
                        // every change appended together.
                        typed.setLength(0);
                        typed.append(s);
                    }
                }, true);
        AlertDialog prompt = latest();
        // The watcher already holds the preset text before any typing, so it also sees the field's
        // initial fill.
        assertEquals("preset", typed.toString());
        // The prompt's field is found by walking the decor view, because the test holds no direct
        // reference to it.
        EditText input = findEditText(prompt.getWindow().getDecorView());
        input.setText("hello");
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        // The positive button is the second in the page's list, so it reports 2, and the watcher
        // then holds the replaced text.
        assertEquals(Arrays.asList(2), pressed);
        assertEquals("hello", typed.toString());
    }

    @Test
    public void dateTimePickerStartsAtTheGivenDateAndReportsDateThenTime() {
        final int[] got = new int[5];
        // DatePicker months are 0-based, so the third month in the string reads back as 2.
        // Pressing OK on the date dialog opens a time dialog, and the callback gets the date
        // together with the time.
        PromptBuilder.showDateTimePicker(parse("{\"type\":\"date_time\",\"date\":\"2024-03-05 07:08\"}", UIDatePickerParam.class),
                activity, null, null, (year, month, day, hour, minute) -> {
                    got[0] = year; got[1] = month; got[2] = day; got[3] = hour; got[4] = minute;
                });
        DatePickerDialog date = (DatePickerDialog) latest();
        assertEquals(2024, date.getDatePicker().getYear());
        assertEquals(2, date.getDatePicker().getMonth());
        assertEquals(5, date.getDatePicker().getDayOfMonth());
        // Changing the selection proves that the callback reads the picker's current date and not
        // the string it started from. The untouched time dialog still passes the parsed 7 and 8.
        date.getDatePicker().updateDate(2025, 0, 31);
        press(date, AlertDialog.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) latest();
        press(time, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Arrays.equals(new int[]{2025, 0, 31, 7, 8}, got));
    }

    /**
     * Depth-first search in child order; it returns the first EditText found, or null when the
     * tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void buttonStylesMakeTheTextBoldAndKeepItsOtherFlags() {
        // i == 0 covers the outline style and i == 1 the filled one, with the same assertion for
        // both.
        for (int i = 0; i < 2; i++) {
            TextView button = new TextView(activity);
            // Underline and anti-alias are set first, so the assertion shows the style ORs in
            // FAKE_BOLD_TEXT_FLAG rather than replacing the flags.
            button.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG);
            if (i == 0) DrawableStyles.applyOutlineStyle(button, 2, 4, Color.RED);
            else DrawableStyles.applyFilledStyle(button, 2, 4, Color.RED);
            assertEquals(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG, button.getPaintFlags());
        }
    }
}
