/*
 * Holds a dialog built by PromptBuilder from a UIAlertParam and shows it with a dismiss listener.
 * create must run before show, because show only displays a dialog that already exists.
 */
package com.pelronor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.pelronor.hybird.md.engine.entity.UIAlertParam;

/**
 * Usage:
 *    持有一个Android创建的对话框是否展示的控制
 */

public class AlertDialogHolder implements DialogProvider {
    public UIAlertParam params;
    public Context context;
    public Dialog dialog;

    public AlertDialogHolder(UIAlertParam param, Context context) {
        this.params = param;
        this.context = context;
    }


    @Override
    public void show(DialogInterface.OnDismissListener listener) {
        // When the context is a finishing or destroyed activity, show returns without showing and
        // without calling the listener.
        if (context instanceof FragmentActivity) {
            if (((FragmentActivity) context).isFinishing() || ((FragmentActivity) context).isDestroyed()) {
                return;
            }
        }
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
            dialog.show();
        } else {
            // With no dialog created, the listener is called at once with null so the caller's
            // dismiss flow still goes on.
            listener.onDismiss(dialog);
        }
    }

    @Override
    public Dialog create() {
        dialog = PromptBuilder.build(params, context);
        return dialog;
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }
}
