/*
 * Detects the soft keyboard appearing and disappearing by watching the height of the window's
 * visible display frame on each global layout pass of the activity's decor view. The constructor
 * records a baseline height and registers the layout listener. Each pass compares the new height
 * with that baseline and reports any jump of more than 200 pixels to the listener as shown or
 * hidden, together with the size of the jump.
 */
package com.pelronor;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardObserver {

    public View decorView;
    /**
     * Baseline visible height. It moves only when a change of more than 200 pixels is reported, so
     * smaller changes are measured against the old value and can add up to a report later.
     */
    public int lastVisibleHeight;
    public KeyboardListener listener;

    public interface KeyboardListener {
        void onKeyboardShown(int height);
        void onKeyboardHidden(int height);
    }

    public KeyboardObserver(final Activity activity) {
        decorView = activity.getWindow().getDecorView();
        Rect visibleBounds = new Rect();
        decorView.getWindowVisibleDisplayFrame( visibleBounds);
        lastVisibleHeight = visibleBounds.height();
        ViewTreeObserver observer = decorView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect currentVisibleBounds = new Rect();
                decorView.getWindowVisibleDisplayFrame(currentVisibleBounds);
                int newVisibleHeight = currentVisibleBounds.height();
                System.out.println(newVisibleHeight+"");
                // A zero baseline, meaning the frame was not yet measured at construction, is
                // replaced by the first real height without firing an event.
                if (lastVisibleHeight == 0) {
                    lastVisibleHeight = newVisibleHeight;
                    return;
                }
                if (lastVisibleHeight == newVisibleHeight) {
                    return;
                }
                // 可见高度变化超过200像素视为软键盘弹出或收起
                if (lastVisibleHeight - newVisibleHeight > 200) {
                    if (listener != null) {
                        listener.onKeyboardShown(lastVisibleHeight - newVisibleHeight);
                    }
                    // The baseline is updated even when no listener is set, so a listener added
                    // later reacts to changes from the current state. Example: baseline 1800 and
                    // new height 1000 give onKeyboardShown(800) and a baseline of 1000; a later
                    // height of 1800 then gives onKeyboardHidden(800).
                    lastVisibleHeight = newVisibleHeight;
                } else if (newVisibleHeight - lastVisibleHeight > 200) {
                    if (listener != null) {
                        listener.onKeyboardHidden(newVisibleHeight - lastVisibleHeight);
                    }
                    lastVisibleHeight = newVisibleHeight;
                }
            }
        });
    }

    public final void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * The instance is not returned, but it stays reachable through the layout listener it
     * registered on the decor view.
     */
    public static void observeKeyboard(Activity activity, KeyboardListener listener) {
        new KeyboardObserver(activity).setListener(listener);
    }
}
