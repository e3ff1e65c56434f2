/*
 * Sets black text and a 1.5× line-spacing multiplier in each of the three constructors, so the
 * style is the same whether the view is built in code or inflated from XML, with or without a
 * default style attribute.
 */
package com.pelronor.hybird.md.engine.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 对话框使用的文本框：黑色文字，1.5 倍行距
 */
public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        super(context);
        setTextColor(Color.BLACK);
        setLineSpacing(0, 1.5f);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.BLACK);
        setLineSpacing(0, 1.5f);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTextColor(Color.BLACK);
        setLineSpacing(0, 1.5f);
    }
}
