package com.pelronor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelronor.hybird.md.engine.entity.UIAlertParam;

import java.util.Collections;
import java.util.List;

/**
 * Builds the dialog of an alert or confirm: title, message and up to three buttons, laid out from
 * left to right in list order. A button press dismisses the dialog and reports the button's number,
 * counted from 1, to the listener (when there is one).
 */
public class UIAlertDialogBuilder {
    public UIAlertParam param;
    public Context context;
    public PromptBuilder.PromptListener listener;

    public UIAlertDialogBuilder(UIAlertParam param, Context context, PromptBuilder.PromptListener listener) {
        this.param = param != null ? param : new UIAlertParam();
        this.context = context;
        this.listener = listener;
    }

    public Dialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (param.title != null) {
            builder.setTitle(param.title);
        }
        if (param.msg != null) {
            builder.setMessage(param.msg);
        }
        setButtons(builder, param.buttons, listener);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(param.cancelAble);
        dialog.setCanceledOnTouchOutside(param.cancelAble);
        return dialog;
    }

    /**
     * One button takes the positive place, two the negative and positive places, three the neutral,
     * negative and positive places: the order on screen is the order of the list.
     */
    static void setButtons(AlertDialog.Builder builder, List<String> buttons, final PromptBuilder.PromptListener listener) {
        if (buttons == null || buttons.isEmpty()) {
            buttons = Collections.singletonList("确定");
        }
        int count = Math.min(buttons.size(), 3);
        int[] places = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};
        for (int i = 0; i < count; i++) {
            final int number = i + 1;
            DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onButtonClick(number);
                    }
                }
            };
            int place = places[3 - count + i];
            if (place == DialogInterface.BUTTON_POSITIVE) {
                builder.setPositiveButton(buttons.get(i), click);
            } else if (place == DialogInterface.BUTTON_NEGATIVE) {
                builder.setNegativeButton(buttons.get(i), click);
            } else {
                builder.setNeutralButton(buttons.get(i), click);
            }
        }
    }
}
