/*
 * Wraps a prompt dialog built by PromptBuilder from a UIPromptParam, a callback and a TextWatcher.
 * createDialog must run before show. If no dialog exists yet, show calls the dismiss listener at
 * once with a null dialog instead of displaying anything.
 */
package com.pelronor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextWatcher;

import com.pelronor.hybird.md.engine.entity.UIPromptParam;

public class PromptDialog implements DialogProvider{

    public Context context;
    public Dialog dialog;
    public PromptBuilder.PromptListener callback;
    public TextWatcher textWatcher;
    public UIPromptParam promptParam;

    public PromptDialog(UIPromptParam promptParam, Context context, PromptBuilder.PromptListener callback, TextWatcher textWatcher){
        this.promptParam = promptParam;
        this.context = context;
        this.callback = callback;
        this.textWatcher = textWatcher;
    }

    @Override
    public void show(DialogInterface.OnDismissListener listener) {
        if(dialog != null){
            dialog.setOnDismissListener(listener);
            dialog.show();
        }else {
            // Calling onDismiss right away lets the caller move on as if the dialog had closed.
            // The listener must accept a null argument.
            listener.onDismiss(dialog);
        }
    }

    @Override
    public Dialog createDialog() {
        // Every call builds a new dialog and replaces the field, so getDialog returns the latest
        // one.
        dialog = PromptBuilder.build(promptParam , context , callback , textWatcher);
        return dialog;
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }
}
