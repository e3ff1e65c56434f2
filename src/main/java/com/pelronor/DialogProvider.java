package com.pelronor;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * A dialog that is built first and shown later (DialogStack holds them while the window is hidden).
 * An implementer overrides create or createDialog; each of the two calls the other.
 */
public interface DialogProvider {

    void show(DialogInterface.OnDismissListener listener);

    Dialog getDialog();

    default Dialog create() {
        return createDialog();
    }

    default Dialog createDialog() {
        return create();
    }
}
