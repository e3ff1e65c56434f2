package com.pelronor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextWatcher;

import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;

import java.util.LinkedList;

/**
 * A window's alert, confirm and prompt dialogs. They are built when the page asks and shown one at
 * a time, in order: the next when the one before is dismissed. While the window is hidden they
 * wait until showPending.
 */
public class DialogStack {
    private final LinkedList<DialogProvider> pending = new LinkedList<>();
    private DialogProvider showing;

    public void showAlert(UIAlertParam param, Context context, boolean windowShown) {
        add(new AlertDialogHolder(param, context), windowShown);
    }

    public void showConfirm(UIAlertParam param, Context context, final PromptBuilder.PromptListener listener,
                            boolean windowShown) {
        add(new AlertDialogHolder(param, context) {
            @Override
            public Dialog create() {
                dialog = new UIAlertDialogBuilder(params, this.context, listener).create();
                return dialog;
            }
        }, windowShown);
    }

    public void showPrompt(UIPromptParam param, Context context, PromptBuilder.PromptListener listener,
                           TextWatcher textWatcher, boolean windowShown) {
        add(new PromptDialog(param, context, listener, textWatcher), windowShown);
    }

    /**
     * Shows the waiting dialogs, if none is on screen.
     */
    public void showPending() {
        if (showing == null) {
            showNext();
        }
    }

    /**
     * Drops the waiting dialogs and closes the one on screen.
     */
    public void dismissAll() {
        pending.clear();
        DialogProvider current = showing;
        showing = null;
        if (current != null && current.getDialog() != null) {
            current.getDialog().setOnDismissListener(null);
            current.getDialog().dismiss();
        }
    }

    private void add(DialogProvider provider, boolean windowShown) {
        provider.create();
        pending.add(provider);
        if (windowShown) {
            showPending();
        }
    }

    private void showNext() {
        final DialogProvider next = pending.poll();
        showing = next;
        if (next == null) {
            return;
        }
        next.show(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (showing == next) {
                    showNext();
                }
            }
        });
    }
}
