/*
 * Holds one content view and lets ViewDragHelper drag it right from the left edge. An edge touch
 * shows the window beneath, and release settles the view either fully off or back to 0. When the
 * drag reaches idle, onSettled either closes the fragment or activity, or hides the view beneath
 * again. scrollPercent, updated on every move, is the one value that links dragging, release and
 * settling. Attach to a fragment or an activity before the first touch.
 */
package com.pelronor.hybird.md.engine.widget;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;
import androidx.fragment.app.Fragment;

import com.pelronor.hybird.md.engine.window.ISwipeBackFragment;
import com.pelronor.hybird.md.engine.window.MDFragment;

/**
 * Holds a window's view (or an activity's content) and lets it be dragged off to the right from
 * the left edge. Let go past a third of the width (or flung), it slides out and the window is
 * closed (MDFragment.popForSwipeBack) or the activity finished; otherwise it slides back. While
 * dragged, the window beneath is shown.
 */
public class SwipeBackLayout extends FrameLayout {
    /**
     * Release point beyond which the view slides out; for example, with width 1080 and release at
     * left 400, 400/1080 is 0.37, so it settles at 1080.
     */
    private static final float CLOSE_THRESHOLD = 0.3f;

    private final ViewDragHelper dragHelper;
    private boolean enableGesture = true;
    private SwipeListener swipeListener;
    private View contentView;
    private MDFragment fragment;
    private Activity activity;
    /**
     * View of the window beneath, made visible during a drag and set back to GONE if the drag is
     * cancelled.
     */
    private View preFragmentView;
    /**
     * Content offset divided by width: 0 at rest, 1 when fully slid out.
     */
    private float scrollPercent;

    public interface SwipeListener {
        void onScrollStateChange(int state, float scrollPercent);

        void onEdgeTouch(int edgeFlag);

        void onSwipeFinished();
    }

    public SwipeBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    public void attachToFragment(MDFragment fragment, View view) {
        this.fragment = fragment;
        setContentView(view);
    }

    /**
     * Moves the activity's content from its decor view into this layout.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        // Child 0 of the decor is the activity's content; it is removed first because a view with
        // a parent cannot be added elsewhere.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        setContentView(content);
        decor.addView(this);
    }

    private void setContentView(View view) {
        // A view that already has a parent would throw on addView, so it is detached first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view);
        contentView = view;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With the gesture off, the layout behaves as a plain FrameLayout.
        if (!enableGesture) {
            return super.onInterceptTouchEvent(ev);
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableGesture) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here, so the helper can track it.
        return true;
    }

    @Override
    public void computeScroll() {
        // True while the settle animation is still running; each frame schedules another
        // computeScroll until the view rests.
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private void showPreFragment() {
        if (fragment == null) {
            return;
        }
        ISwipeBackFragment pre = fragment.getPreFragment();
        // The view beneath is shown only when the previous window is a Fragment whose view exists.
        if (pre instanceof Fragment && ((Fragment) pre).getView() != null) {
            preFragmentView = ((Fragment) pre).getView();
            preFragmentView.setVisibility(View.VISIBLE);
        }
    }

    private void onSettled() {
        // Only a settle at the full width counts as closing; anything less is a cancelled drag.
        if (scrollPercent >= 1f) {
            preFragmentView = null;
            if (swipeListener != null) {
                swipeListener.onSwipeFinished();
            }
            if (fragment != null) {
                // Skips the pop when the fragment is already detached or removed.
                if (!fragment.isDetached() && fragment.isAdded()) {
                    fragment.popForSwipeBack();
                }
            } else if (activity != null && !activity.isFinishing()) {
                activity.finish();
                // No exit animation, because the content has already slid off screen.
                activity.overridePendingTransition(0, 0);
            }
        } else if (preFragmentView != null) {
            preFragmentView.setVisibility(View.GONE);
            preFragmentView = null;
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // The view beneath is shown on any left-edge touch, before it is known that
            // contentView will be captured.
            boolean edge = dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
            if (edge) {
                if (swipeListener != null) {
                    swipeListener.onEdgeTouch(ViewDragHelper.EDGE_LEFT);
                }
                showPreFragment();
            }
            return child == contentView && edge;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A non-zero range lets the helper treat horizontal moves as drags.
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the view between 0 and the width; for example, left -20 gives 0, and left 1200
            // with width 1080 gives 1080.
            return Math.min(getWidth(), Math.max(0, left));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // The zero-width guard avoids dividing by zero before layout.
            scrollPercent = getWidth() == 0 ? 0 : Math.abs((float) left / getWidth());
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Any rightward fling closes, even below the threshold; with xvel 0 and scrollPercent
            // 0.2, it settles back at 0.
            int left = xvel > 0 || scrollPercent > CLOSE_THRESHOLD ? getWidth() : 0;
            dragHelper.settleCapturedViewAt(left, 0);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (swipeListener != null) {
                swipeListener.onScrollStateChange(state, scrollPercent);
            }
            // Idle is reached after settling, which is when scrollPercent holds its final value.
            if (state == ViewDragHelper.STATE_IDLE) {
                onSettled();
            }
        }
    }
}
