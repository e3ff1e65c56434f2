/*
 * Builds android.view.animation objects for window transitions and for in-page frame animations.
 * createWindowAnimation reads a WindowAnimation's type, subtype, duration and style, and sets a
 * zero or negative duration to 300 ms. It then dispatches to one of four private builders, for the
 * entering and the exiting window on open and on close. Each builder returns one of three things:
 * a single TranslateAnimation wrapped in a linear AnimationSet, a scale-plus-alpha set from
 * makeFadeAnimation, or a no-op AlphaAnimation when nothing matches. makeFrameAnimation separately
 * turns a FrameAnimation's scale and translation points into an AnimationSet with its own
 * duration, repeat count and curve-based interpolator.
 */
package com.pelronor.hybird.md.engine.util;

import android.text.TextUtils;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.pelronor.hybird.md.engine.entity.FrameAnimation;
import com.pelronor.hybird.md.engine.entity.MDPoint;
import com.pelronor.hybird.md.engine.entity.WindowAnimation;

public class MDAnimation {
    /**
     * A DecelerateInterpolator with factor 2.5 slows more sharply toward the end than one with
     * factor 1.5. makeFadeAnimation applies the first to scale and the second to alpha.
     */
    static final Interpolator DECELERATE_QUINT = new DecelerateInterpolator(2.5f);
    static final Interpolator DECELERATE_CUBIC = new DecelerateInterpolator(1.5f);
    static final Interpolator ACCELERATE_QUINT = new AccelerateInterpolator(2.5f);
    static final Interpolator ACCELERATE_CUBIC = new AccelerateInterpolator(1.5f);
    /**
     * Accepted values of WindowAnimation.getType(). They are compared with equals, so the case
     * must match exactly.
     */
    public static final String NONE = "none";
    public static final String PUSH = "push";
    public static final String FADE = "fade";
    public static final String MOVEIN = "movein";
    /**
     * Subtypes read only by the push and movein branches. On opening, the entering window slides
     * in from the named edge, and the closing builders play the reverse motion.
     */
    public static final String DERECTION_RIGHT = "from_right";
    public static final String DERECTION_LEFT = "from_left";
    public static final String DERECTION_TOP = "from_top";
    public static final String DERECTION_BOTTOM = "from_bottom";
    /**
     * Used when a window animation has a non-positive duration. It is also the fixed length of
     * every fade, whatever duration the caller set.
     */
    public static final long DEFALUT_DURATION = 300;
    public static final long DEFAULT_NONEDURATION = 10;
    public static final int INTERPOLATOR_LINEAR = 1;
    public static final int ANIM_STYLE_OPEN_ENTER = 1;// 打开窗口时的进入窗口动画，表示打开窗口的动画所有可能用到的方案
    public static final int ANIM_STYLE_OPEN_EXIT = 2;// 打开窗口时的隐藏窗口动画
    public static final int ANIM_STYLE_CLOSE_ENTER = 3;// 关闭窗口时的显示窗口动画
    public static final int ANIM_STYLE_CLOSE_EXIT = 4;// 关闭窗口时的退出窗口动画
    public static final int ANIM_STYLE_FADE_ENTER = 5;
    public static final int ANIM_STYLE_FADE_EXIT = 6;
    public static WindowAnimation currentWindowAnimation = null;

    // 无动画效果
    public static Animation createNoAnimation() {
        // Alpha from 1 to 1 leaves the view unchanged. It is returned in place of null, so
        // createWindowAnimation always hands back an Animation.
        Animation noanim = new AlphaAnimation(1f, 1f);
        return noanim;
    }

    /**
     * A null input, an empty type or "none" gives the no-op animation. Styles 5 and 6 and any
     * other unknown style do the same, and so does a type or subtype that a style does not know.
     */
    public static Animation createWindowAnimation(WindowAnimation windowAnimation) {
        if (windowAnimation == null || TextUtils.isEmpty(windowAnimation.getType())) {
            return createNoAnimation();
        }
        if (windowAnimation.getType().equals(NONE)) {
            return createNoAnimation();
        }

        // This changes the caller's object, so the 300 ms default stays on it after this call.
        if (windowAnimation.getDuration() <= 0) {
            windowAnimation.setDuration(DEFALUT_DURATION);
        }
        switch (windowAnimation.getAnimationStyle()) {
            case ANIM_STYLE_OPEN_ENTER:
                return createOpenEnterAnimation(windowAnimation);

            case ANIM_STYLE_OPEN_EXIT:
                return createOpenExitAnimation(windowAnimation);

            case ANIM_STYLE_CLOSE_ENTER:
                return createCloseEnterAnimation(windowAnimation);

            case ANIM_STYLE_CLOSE_EXIT:
                return createCloseExitAnimation(windowAnimation);
            default:
                break;
        }
        return createNoAnimation();
    }

    /**
     * Push from the right for 300 ms. The animation style is not set here and stays at whatever
     * WindowAnimation starts with.
     */
    public static WindowAnimation createDefaultAnimation() {
        WindowAnimation windowAnimation = new WindowAnimation();
        windowAnimation.setSubType(DERECTION_RIGHT);
        windowAnimation.setType(PUSH);
        windowAnimation.setDuration(DEFALUT_DURATION);
        return windowAnimation;
    }

    /**
     * 打开窗口时执行的进入动画
     *
     * @param windowAnimation
     * @return
     */
    private static Animation createOpenEnterAnimation(
            WindowAnimation windowAnimation) {
        String animType = windowAnimation.getType();
        Animation anim = null;
        // AnimationSet(true) shares the set's interpolator with its children, which is why the
        // linear interpolator is set on the set rather than on the translation.
        AnimationSet as = new AnimationSet(true);
        // Push and movein both slide the new window in. For example, from_right starts one full
        // view width to the right (x = 1f relative to self) and ends at 0.
        if (animType.equals(PUSH) || animType.equals(MOVEIN)) {
            String direction = windowAnimation.getSubType();
            if (direction.equals(DERECTION_RIGHT)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                        0);

            } else if (direction.equals(DERECTION_LEFT)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF,
                        0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            } else if (direction.equals(DERECTION_TOP)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                        0, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0);
            } else if (direction.equals(DERECTION_BOTTOM)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                        0, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0);
            }
        } else if (animType.equals(FADE)) {
            // The fade enters by scaling from 1.125 down to 1 about the centre while alpha rises
            // from 0 to 1. It ignores the requested duration.
            return makeFadeAnimation(1 + 0.125f, 1, 0, 1);

        }
        // Reached for an unknown type or an unrecognised subtype.
        if (anim == null) {
            return createNoAnimation();
        }
        // Only the child carries the duration, which createWindowAnimation has already set to 300
        // ms if it was not positive.
        anim.setDuration(windowAnimation.getDuration());
        as.setInterpolator(getInterpolator(INTERPOLATOR_LINEAR));
        as.addAnimation(anim);
        return as;
    }

    /**
     * 打开窗口时执行的退出动画
     *
     * @param windowAnimation
     * @return
     */
    private static Animation createOpenExitAnimation(
            WindowAnimation windowAnimation) {
        String animType = windowAnimation.getType();
        AnimationSet as = new AnimationSet(true);
        Animation anim = null;
        // On opening, only push moves the old window. With from_right it slides from 0 to -1
        // width, out to the left, as the new window comes in from the right.
        if (animType.equals(PUSH)) {
            String direction = windowAnimation.getSubType();
            if (direction.equals(DERECTION_RIGHT)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                        -1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            } else if (direction.equals(DERECTION_LEFT)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            } else if (direction.equals(DERECTION_TOP)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f);
            } else if (direction.equals(DERECTION_BOTTOM)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1f);
            }
        } else if (animType.equals(FADE)) {
            // The old window shrinks from 1 to 0.975 while fading from alpha 1 to 0.
            return makeFadeAnimation(1, 1 - 0.025f, 1, 0);

        } else if (animType.equals(MOVEIN)) {
            // Movein leaves the old window in place: this translation runs from 0 to 0 for the
            // whole duration.
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        }
        if (anim == null) {
            return createNoAnimation();
        }
        anim.setDuration(windowAnimation.getDuration());
        as.setInterpolator(getInterpolator(INTERPOLATOR_LINEAR));
        as.addAnimation(anim);
        return as;
    }

    /**
     * 关闭窗口时执行的显示动画
     *
     * @param windowAnimation
     * @return
     */
    private static Animation createCloseEnterAnimation(
            WindowAnimation windowAnimation) {
        String animType = windowAnimation.getType();
        AnimationSet as = new AnimationSet(true);
        Animation anim = null;
        if (animType.equals(PUSH)) {
            String direction = windowAnimation.getSubType();
            // The closing enter reverses the opening exit. With from_right, the revealed window
            // returns from -1 width to 0.
            if (direction.equals(DERECTION_RIGHT)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                        0);
            } else if (direction.equals(DERECTION_LEFT)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
                        0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            } else if (direction.equals(DERECTION_TOP)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                        0, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0);
            } else if (direction.equals(DERECTION_BOTTOM)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                        0, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0);
            }
        } else if (animType.equals(FADE)) {
            // Grows from 0.975 back to 1 while alpha goes from 0 to 1, undoing the opening-exit
            // fade.
            return makeFadeAnimation(1 - 0.025f, 1, 0, 1);
        } else if (animType.equals(MOVEIN)) {
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        }
        if (anim == null) {
            return createNoAnimation();
        }
        anim.setDuration(windowAnimation.getDuration());
        as.setInterpolator(getInterpolator(INTERPOLATOR_LINEAR));
        as.addAnimation(anim);
        return as;
    }

    /**
     * 关闭窗口时执行的隐藏动画
     *
     * @param windowAnimation
     * @return
     */
    private static Animation createCloseExitAnimation(
            WindowAnimation windowAnimation) {
        String animType = windowAnimation.getType();
        AnimationSet as = new AnimationSet(true);
        Animation anim = null;
        // The closing exit reverses the opening enter, for push and movein alike. With from_right,
        // the closing window slides from 0 out to +1 width.
        if (animType.equals(PUSH) || animType.equals(MOVEIN)) {
            String direction = windowAnimation.getSubType();
            if (direction.equals(DERECTION_RIGHT)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            } else if (direction.equals(DERECTION_LEFT)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                        -1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            } else if (direction.equals(DERECTION_TOP)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                        0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1f);
            } else if (direction.equals(DERECTION_BOTTOM)) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                        0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f);
            }
        } else if (animType.equals(FADE)) {
            // Grows from 1 to 1.075 while alpha drops from 1 to 0.
            return makeFadeAnimation(1, 1 + 0.075f, 1, 0);
        }
        if (anim == null) {
            return createNoAnimation();
        }
        anim.setDuration(windowAnimation.getDuration());
        as.setInterpolator(getInterpolator(INTERPOLATOR_LINEAR));
        as.addAnimation(anim);
        return as;
    }


    /**
     * start and end are scale factors for both axes about the view centre (pivot 0.5, 0.5 relative
     * to self). AnimationSet(false) lets the scale and the alpha keep their own interpolators, and
     * both run for DEFALUT_DURATION.
     */
    private static Animation makeFadeAnimation(float start, float end, float startAlpha, float endAlpha) {
        AnimationSet as = new AnimationSet(false);
        ScaleAnimation scaleAnimation = new ScaleAnimation(start, end, start, end,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setInterpolator(DECELERATE_QUINT);
        scaleAnimation.setDuration(DEFALUT_DURATION);
        as.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
        alphaAnimation.setInterpolator(DECELERATE_CUBIC);
        alphaAnimation.setDuration(DEFALUT_DURATION);
        as.addAnimation(alphaAnimation);
        return as;
    }

    /**
     * 框架中的动画
     *
     * @param frameAnimation
     * @return
     */

    public static Animation makeFrameAnimation(FrameAnimation frameAnimation) {
        AnimationSet nas = new AnimationSet(true);
        long duration = frameAnimation.duration;
        // A negative duration is clamped to 0, and the set's interpolator is shared by each child
        // added below.
        if (duration < 0) {
            nas.setDuration(0);
        } else {
            nas.setDuration(duration);
        }
        nas.setInterpolator(getInterpolator(frameAnimation.curve));
        nas.setRepeatCount(frameAnimation.repeatCount);
        // Scale grows from 0 to (x, y) about the view's top-left corner, because no pivot is
        // given. Translation moves by (x, y) absolute pixels from the view's position. A null
        // point is skipped, so if both are null the set is empty.
        MDPoint scale = frameAnimation.scale;
        if (null != scale) {
            ScaleAnimation sc = new ScaleAnimation(0, scale.x, 0, scale.y);
            nas.addAnimation(sc);
        }
        MDPoint translation = frameAnimation.translation;
        if (null != translation) {
            TranslateAnimation tr = new TranslateAnimation(0, translation.x, 0,
                    translation.y);
            nas.addAnimation(tr);
        }
        return nas;
    }

    /**
     * Returns a new LinearInterpolator whatever type is passed.
     */
    private static Interpolator getInterpolator(int type) {
        return new LinearInterpolator();
    }

    // 根据曲线名称选择插值器，未知名称使用线性插值
    private static Interpolator getInterpolator(String curve) {
        // The names are matched exactly. easein gets an AccelerateInterpolator, both easeinout and
        // easeout get a DecelerateInterpolator, and anything else gets a LinearInterpolator.
        return curve.equals("easein") ? new AccelerateInterpolator()
                : curve.equals("easeinout") ? new DecelerateInterpolator()
                : curve.equals("easeout") ? new DecelerateInterpolator()
                : curve.equals("inear") ? new LinearInterpolator() : new LinearInterpolator();
    }
}
