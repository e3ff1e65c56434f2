package com.pelronor.hybird.md.engine.window;

import com.pelronor.hybird.md.engine.widget.SwipeBackLayout;

/**
 * A window that can be swiped away to show the one beneath.
 */
public interface ISwipeBackFragment {
    SwipeBackLayout getSwipeBackLayout();

    void setSwipeBackEnable(boolean enable);

    void setLockable(boolean locking);

    boolean isLocking();

    /**
     * The window beneath this one, or null.
     */
    ISwipeBackFragment getPreFragment();
}
