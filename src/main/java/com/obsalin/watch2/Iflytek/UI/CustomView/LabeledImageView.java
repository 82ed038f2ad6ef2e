/*
 * Draws the content description under the image and reserves room for it at construction by
 * growing the bottom padding by one line of the label font. onMeasure widens the view to the text
 * when the width is not fixed. onDraw places the text on that reserved bottom strip.
 */
package com.obsalin.watch2.Iflytek.UI.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An image button with its word: shows its content description under the image, in a bottom
 * padding that it adds for it, and is at least as wide as the word. It hides and shows with the
 * image, as the code sets the button's visibility.
 */
public class LabeledImageView extends ImageView {

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * This is the only constructor, so the view is created from XML inflation only.
     */
    public LabeledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setColor(0xFF424242);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // The 10 sp label size is converted to pixels for the device's display, so the label
        // scales with the user's font setting.
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        // Rounding up ensures the added padding is never shorter than a line, e.g. a font spacing
        // of 13.2 px adds 14 px below the image.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) Math.ceil(labelPaint.getFontSpacing()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An EXACTLY width is kept as given; wrap_content or a maximum lets the label widen the
        // view, e.g. a 40 px icon with a 52 px label measures 52 px wide.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY && getContentDescription() != null) {
            int labelWidth = (int) Math.ceil(labelPaint.measureText(getContentDescription().toString()));
            setMeasuredDimension(Math.max(getMeasuredWidth(), labelWidth), getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            // The text is centred horizontally, and its baseline sits one descent above the
            // bottom, so descenders end at the view's bottom edge.
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f, getHeight() - labelPaint.descent(), labelPaint);
        }
    }
}
