/*
 * Draws three dots in a row and animates each one's scale between full and 0.3 size, staggered so
 * they pulse in sequence. Each animator's update writes its dot's entry in dotScales and requests
 * a redraw, and draw reads those scales on the next frame.
 */
package com.pelronor;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

public class BouncingDotsIndicator extends IndicatorBase {

    // 默认缩放值
    public static final float DEFAULT_SCALE = 1.0f;
    // 每个小圆点的缩放值数组
    public float[] dotScales = {DEFAULT_SCALE, DEFAULT_SCALE, DEFAULT_SCALE};

    /**
     * 绘制弹跳点指示器
     *
     * @param canvas 画布
     * @param paint  画笔
     */
    @Override
    public void draw(Canvas canvas, Paint paint) {
        // 计算小圆点的半径
        float dotRadius = (Math.min(getWidth(), getHeight()) - 8.0f) / 6f;
        // 计算指示器的水平中心位置
        float centerX = getWidth() / 2;
        // 计算第一个小圆点的起始位置，圆点间距为4
        float startX = centerX - (dotRadius * 2 + 4.0f);
        // 计算指示器的垂直中心位置
        float centerY = getHeight() / 2;
        // 遍历绘制每个小圆点
        for (int i = 0; i < 3; i++) {
            // Example: a 100 by 100 view gives radius (100-8)/6 ≈ 15.33 and startX ≈ 15.33, so the
            // dots center at about 15.33, 50 and 84.67, with the middle one centered.
            canvas.save();
            // 计算当前小圆点的中心位置
            float x = dotRadius * 2 * i + startX + i * 4.0f;
            canvas.translate(x, centerY);
            // 获取当前小圆点的缩放值
            float scale = dotScales[i];
            // 缩放画布
            canvas.scale(scale, scale);
            // 绘制小圆点
            canvas.drawCircle(0, 0, dotRadius, paint);
            canvas.restore();
        }
    }

    /**
     * 创建弹跳点的缩放动画
     *
     * @return 动画列表
     */
    @Override
    public ArrayList<ValueAnimator> onCreateAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();
        // 为每个小圆点创建缩放动画
        for (int i = 0; i < 3; i++) {
            // This final copy lets the listener capture which dot it writes.
            final int index = i;
            // Each dot goes 1 → 0.3 → 1 over 750 ms and repeats forever, while start delays of
            // 120, 240 and 360 ms offset their phases.
            ValueAnimator animator = ValueAnimator.ofFloat(DEFAULT_SCALE, 0.3f, DEFAULT_SCALE);
            animator.setDuration(750);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            // 设置当前动画的延迟
            animator.setStartDelay(120 * (i + 1));
            addUpdateListener(animator, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // 更新小圆点的缩放值
                    dotScales[index] = (float) animation.getAnimatedValue();
                    // 重绘指示器
                    postInvalidate();
                }
            });
            // 将动画添加到列表
            animators.add(animator);
        }
        return animators;
    }
}
