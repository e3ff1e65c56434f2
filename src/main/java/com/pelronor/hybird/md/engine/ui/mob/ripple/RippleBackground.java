package com.pelronor.hybird.md.engine.ui.mob.ripple;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A container behind whose children rings spread out from the centre and fade, one after
 * another, while the animation runs.
 */
public class RippleBackground extends RelativeLayout {

    private static final int RIPPLE_COUNT = 3;
    private static final long DURATION = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<View> rippleViews = new ArrayList<View>();
    private AnimatorSet animatorSet;
    private boolean animationRunning;

    public RippleBackground(Context context) {
        this(context, null);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#331E88E5"));
    }

    public void startRippleAnimation() {
        if (animationRunning) {
            return;
        }
        if (rippleViews.isEmpty()) {
            List<Animator> animators = new ArrayList<Animator>();
            for (int i = 0; i < RIPPLE_COUNT; i++) {
                View ripple = new RippleView(getContext());
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                addView(ripple, 0, params);
                ripple.setAlpha(0f);
                rippleViews.add(ripple);
                long delay = i * DURATION / RIPPLE_COUNT;
                animators.add(repeat(ObjectAnimator.ofFloat(ripple, "scaleX", 0.3f, 1f), delay));
                animators.add(repeat(ObjectAnimator.ofFloat(ripple, "scaleY", 0.3f, 1f), delay));
                animators.add(repeat(ObjectAnimator.ofFloat(ripple, "alpha", 1f, 0f), delay));
            }
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(animators);
        }
        animatorSet.start();
        animationRunning = true;
    }

    private void stopRippleAnimation() {
        if (animationRunning) {
            animatorSet.end();
            animationRunning = false;
        }
    }

    private static ObjectAnimator repeat(ObjectAnimator animator, long delay) {
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setStartDelay(delay);
        animator.setDuration(DURATION);
        return animator;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRippleAnimation();
        super.onDetachedFromWindow();
    }

    private class RippleView extends View {
        RippleView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
