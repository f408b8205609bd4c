/*
 * Shrinks the view's text until a wrapped layout of it fits the view's content box, starting each
 * time from the size the view had at construction and never going below 8sp. Both a text change
 * and a size change call fit, so the text shrinks again whenever either changes, and it can grow
 * back toward that starting size when the text gets shorter.
 */
package com.rentatro.pollhosterapp;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size its layout gives down to 8sp, until the text
 * fits inside its bounds.
 */
public class AutoFitTextView extends TextView {

    /**
     * Starting size in pixels for every fit; fit never writes it, so later shrinking does not
     * lower it.
     */
    float maxTextSize;

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fit(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit(w, h);
    }

    void fit(int width, int height) {
        int textWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int textHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // maxTextSize is still 0 while the superclass constructor sets the initial text, and width
        // and height are 0 before the first layout.
        if (maxTextSize == 0 || textWidth <= 0 || textHeight <= 0) {
            return;
        }
        float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
        // A copy, so trial sizes never touch the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        while (size > minTextSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(getText(), paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
            if (layout.getHeight() <= textHeight) {
                break;
            }
            // Steps down one pixel at a time. For example, from 20.5px with a 16px floor it tries
            // 20.5, 19.5 and so on down to 16.5, then stops at 15.5.
            size--;
        }
        // Math.max raises 15.5 back to the floor of 16. It also lifts a starting size already
        // below 8sp up to 8sp, because the loop then never runs.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minTextSize));
    }
}
