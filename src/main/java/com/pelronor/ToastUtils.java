package com.pelronor;

import android.view.Gravity;
import android.widget.Toast;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.UIToastParam;

/**
 * Toasts on the application context. A page's toast: more than 2000 ms shows long, "top" and
 * "middle" move it from the bottom; without options or text nothing is shown.
 */
public class ToastUtils {

    public static void show(String msg) {
        Toast.makeText(MDApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void show(UIToastParam param) {
        if (param == null || param.msg == null) {
            return;
        }
        Toast toast = Toast.makeText(MDApplication.getContext(), param.msg,
                param.duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        if ("top".equals(param.location)) {
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
        } else if ("middle".equals(param.location)) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }
}
