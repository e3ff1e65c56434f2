package com.pelronor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextWatcher;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIDatePickerParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Builds the dialogs pages ask for: alert, prompt, progress and the date/time pickers.
 * Buttons are numbered from 1 in the order the page lists them (see UIAlertDialogBuilder).
 */
public class PromptBuilder {

    public interface PromptListener {
        void onButtonClick(int index);
    }

    public interface DateTimeSetListener {
        // monthOfYear counts from 0, as DatePicker gives it
        void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
    }

    /**
     * An alert: its buttons only close it.
     */
    public static Dialog build(UIAlertParam param, Context context) {
        return new UIAlertDialogBuilder(param, context, null).create();
    }

    /**
     * A prompt: the input field starts with param.text; textWatcher sees that text and every change,
     * so the caller holds what was typed when a button reports its number.
     */
    public static Dialog build(UIPromptParam param, Context context, PromptListener listener, TextWatcher textWatcher) {
        if (param == null) {
            param = new UIPromptParam();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (param.title != null) {
            builder.setTitle(param.title);
        }
        if (param.msg != null) {
            builder.setMessage(param.msg);
        }
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        if (textWatcher != null) {
            editText.addTextChangedListener(textWatcher);
        }
        if (param.text != null) {
            editText.setText(param.text);
        }
        builder.setView(editText);
        UIAlertDialogBuilder.setButtons(builder, param.buttons, listener);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(param.cancelAble);
        dialog.setCanceledOnTouchOutside(param.cancelAble);
        return dialog;
    }

    /**
     * The spinner of showProgress; the caller sets its text and whether it can be cancelled.
     */
    public static ProgressDialog create(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }

    /**
     * The spinner shown while a page loads: Back closes it, a touch outside does not.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = create(context);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Shows a date picker ("date", the default), a time picker ("time") or a date picker followed
     * by a time picker ("date_time", reported once both are set).
     */
    public static void showDateTimePicker(UIDatePickerParam param, final Context context,
                                          DatePickerDialog.OnDateSetListener dateListener,
                                          TimePickerDialog.OnTimeSetListener timeListener,
                                          final DateTimeSetListener dateTimeListener) {
        if (param == null) {
            param = new UIDatePickerParam();
        }
        final Calendar start = parseDate(param.date);
        final String title = param.title;
        Dialog dialog;
        if ("time".equals(param.type)) {
            dialog = new TimePickerDialog(context, timeListener, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), true);
        } else if ("date_time".equals(param.type)) {
            dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, final int year, final int month, final int dayOfMonth) {
                    TimePickerDialog timeDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            dateTimeListener.onDateTimeSet(year, month, dayOfMonth, hourOfDay, minute);
                        }
                    }, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), true);
                    if (title != null) {
                        timeDialog.setTitle(title);
                    }
                    timeDialog.show();
                }
            }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        } else {
            dialog = new DatePickerDialog(context, dateListener, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        }
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.show();
    }

    // The first of the accepted forms that reads the text; now when none does.
    static Calendar parseDate(String date) {
        Calendar calendar = Calendar.getInstance();
        if (date == null) {
            return calendar;
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "HH:mm"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                Calendar parsed = Calendar.getInstance();
                parsed.setTime(format.parse(date.trim()));
                if (pattern.equals("HH:mm")) {
                    calendar.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
                    return calendar;
                }
                return parsed;
            } catch (ParseException e) {
                // try the next form
            }
        }
        return calendar;
    }
}
