package com.pelronor.hybird.md.engine.ui.mob.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise to the progress (0-100), with a main text in its centre and a smaller
 * text below it.
 */
public class CircleProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private int progress;
    private String mainContent;
    private String subContent;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(6 * density);
        trackPaint.setColor(Color.parseColor("#DDDDDD"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(6 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#1E88E5"));
        mainPaint.setTextAlign(Paint.Align.CENTER);
        mainPaint.setColor(Color.parseColor("#212121"));
        subPaint.setTextAlign(Paint.Align.CENTER);
        subPaint.setColor(Color.parseColor("#616161"));
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setMainContent(String mainContent) {
        this.mainContent = mainContent;
        invalidate();
    }

    public void setMainContentSize(int px) {
        mainPaint.setTextSize(px);
        invalidate();
    }

    public void setSubContent(String subContent) {
        this.subContent = subContent;
        invalidate();
    }

    public void setSubContentSize(int px) {
        subPaint.setTextSize(px);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = progressPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        oval.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        canvas.drawArc(oval, -90, 360f * progress / 100f, false, progressPaint);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (mainContent != null) {
            canvas.drawText(mainContent, cx, cy, mainPaint);
        }
        if (subContent != null) {
            canvas.drawText(subContent, cx, cy + subPaint.getTextSize() * 1.5f, subPaint);
        }
    }
}
