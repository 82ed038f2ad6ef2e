/*
 * Clips the ImageView's own drawing to a shape rebuilt on every draw from the current size.
 */
package com.obsalin.watch2.Iflytek.UI.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture in a circle, or with rounded corners once a border radius is
 * set.
 */
public class RoundImageView extends ImageView {

    /**
     * Reused across draws and reset each time, so a size change is picked up without allocating a
     * new Path.
     */
    private final Path clip = new Path();
    // corner radius in pixels; 0 keeps the circle
    private int borderRadius = 0;

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBorderRadius(int radius) {
        borderRadius = radius;
        // invalidate redraws at once with the new shape.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        if (borderRadius > 0) {
            clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), borderRadius, borderRadius, Path.Direction.CW);
        } else {
            // The circle is centred and fits the shorter side, e.g. 100x60 px gives radius 30 at
            // (50, 30); the corners outside it are cut off.
            clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        }
        // save/restore scopes the clip to this view's image, so it does not leak into later
        // drawing on the same canvas.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
