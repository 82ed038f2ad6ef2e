package com.obsalin.watch2.Iflytek.UI.Shared;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.StateSet;

/**
 * Wraps another drawable and draws it clipped to a rounded rectangle. Every other call is
 * forwarded to the wrapped drawable, whose opacity counts as translucent at most. With none set,
 * the getters return empty values: -1 intrinsic size, zero minimum size, transparent opacity and
 * no padding.
 */
public class RoundedDrawable extends Drawable implements Drawable.Callback {

    private Drawable wrappedDrawable;
    private Path clipPath;
    private RectF bounds;
    private int cornerRadius;

    public RoundedDrawable(Drawable wrapped){
        this.clipPath = new Path();
        this.bounds = new RectF();

        this.setWrappedDrawable(wrapped);
    }

    public void setCornerRadius(int pixel){
        this.cornerRadius = pixel;
        // forgets the cached bounds, so the next draw rebuilds the clip path with this radius
        this.bounds.setEmpty();
        this.invalidateSelf();
    }

    /**
     * Clears the callback on the previous drawable so its redraw requests stop arriving here. It
     * then registers this wrapper on the new one so those requests are passed upward, and gives
     * it this wrapper's bounds. Null is accepted and makes draw a no-op.
     */
    public void setWrappedDrawable(Drawable wrapped){
        if (this.wrappedDrawable != null){
            this.wrappedDrawable.setCallback(null);
        }

        this.wrappedDrawable = wrapped;

        if (this.wrappedDrawable != null){
            this.wrappedDrawable.setCallback(this);
            this.wrappedDrawable.setBounds(this.getBounds());
        }

        this.invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect rect = this.getBounds();

        final int width = rect.width();
        final int height = rect.height();

        // The clip path is rebuilt only when the bounds differ from the last draw. The cached
        // bounds start empty, so the first non-empty bounds build it.
        if (rect.left != this.bounds.left || rect.top != this.bounds.top
                || width != this.bounds.width() || height != this.bounds.height()){
            this.bounds.set(rect);
            this.clipPath.reset();
            // The path is built over the bounds with the current cornerRadius, e.g. a 100 x 40 box
            // with radius 8 rounds each corner by 8 px.
            this.clipPath.addRoundRect(
                    this.bounds,
                    this.cornerRadius,
                    this.cornerRadius,
                    Path.Direction.CW);
        }

        // Empty bounds draw nothing. save/restore keeps the clip from applying to later drawing on
        // the same canvas.
        if (this.wrappedDrawable != null && width > 0 && height > 0) {
            canvas.save();
            canvas.clipPath(this.clipPath);
            this.wrappedDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public int getChangingConfigurations() {
        return this.wrappedDrawable != null ? this.wrappedDrawable.getChangingConfigurations() : 0;
    }

    @Override
    @NonNull
    public Drawable getCurrent() {
        // Returns this wrapper, not null, when nothing is wrapped, since the result is declared
        // non-null.
        return this.wrappedDrawable != null ? this.wrappedDrawable.getCurrent() : this;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.wrappedDrawable != null ? this.wrappedDrawable.getIntrinsicHeight() : -1;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.wrappedDrawable != null ? this.wrappedDrawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getMinimumHeight() {
        return this.wrappedDrawable != null ? this.wrappedDrawable.getMinimumHeight() : 0;
    }

    @Override
    public int getMinimumWidth() {
        return this.wrappedDrawable != null ? this.wrappedDrawable.getMinimumWidth() : 0;
    }

    @Override
    public int getOpacity() {
        // the rounded corners let what lies beneath show, so an opaque drawable is not opaque here
        return this.wrappedDrawable != null ?
                resolveOpacity(this.wrappedDrawable.getOpacity(), PixelFormat.TRANSLUCENT) : PixelFormat.TRANSPARENT;
    }

    @Override
    public boolean getPadding(@NonNull Rect padding) {
        return this.wrappedDrawable != null && this.wrappedDrawable.getPadding(padding);
    }

    @Override
    @NonNull
    public int[] getState() {
        return this.wrappedDrawable != null ? this.wrappedDrawable.getState() : StateSet.WILD_CARD;
    }

    @Override
    public Region getTransparentRegion() {
        return this.wrappedDrawable != null ? this.wrappedDrawable.getTransparentRegion() : null;
    }

    /**
     * Reports this wrapper as the invalidated drawable, because the host only holds this wrapper
     * as its callback target, not the inner drawable.
     */
    @Override
    public void invalidateDrawable(@NonNull Drawable drawable) {
        Callback callback = this.getCallback();
        if (callback != null){
            callback.invalidateDrawable(this);
        }
    }

    @Override
    public boolean isAutoMirrored() {
        return this.wrappedDrawable != null && DrawableCompat.isAutoMirrored(this.wrappedDrawable);
    }

    @Override
    public boolean isStateful() {
        return this.wrappedDrawable != null && this.wrappedDrawable.isStateful();
    }

    @Override
    public void jumpToCurrentState() {
        if (this.wrappedDrawable != null){
            DrawableCompat.jumpToCurrentState(this.wrappedDrawable);
        }
    }

    /**
     * Gives the wrapped drawable the same bounds so its content lines up with the clip path.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        if (this.wrappedDrawable != null){
            this.wrappedDrawable.setBounds(bounds);
        }
    }

    @Override
    protected boolean onLevelChange(int level) {
        return this.wrappedDrawable != null && this.wrappedDrawable.setLevel(level);
    }

    /**
     * Scheduling is forwarded under this wrapper's identity for the same reason as invalidation.
     */
    @Override
    public void scheduleDrawable(@NonNull Drawable drawable, @NonNull Runnable runnable, long when) {
        Callback callback = this.getCallback();
        if (callback != null){
            callback.scheduleDrawable(this, runnable, when);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (this.wrappedDrawable != null){
            this.wrappedDrawable.setAlpha(alpha);
        }
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        if (this.wrappedDrawable != null){
            DrawableCompat.setAutoMirrored(this.wrappedDrawable, mirrored);
        }
    }

    @Override
    public void setChangingConfigurations(int configs) {
        if (this.wrappedDrawable != null){
            this.wrappedDrawable.setChangingConfigurations(configs);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (this.wrappedDrawable != null){
            this.wrappedDrawable.setColorFilter(cf);
        }
    }

    @Override
    public void setDither(boolean dither) {
        if (this.wrappedDrawable != null){
            this.wrappedDrawable.setDither(dither);
        }
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        if (this.wrappedDrawable != null){
            this.wrappedDrawable.setFilterBitmap(filter);
        }
    }

    @Override
    public void setHotspot(float x, float y) {
        if (this.wrappedDrawable != null){
            DrawableCompat.setHotspot(this.wrappedDrawable, x, y);
        }
    }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        if (this.wrappedDrawable != null){
            DrawableCompat.setHotspotBounds(this.wrappedDrawable, left, top, right, bottom);
        }
    }

    @Override
    public boolean setState(@NonNull int[] stateSet) {
        return this.wrappedDrawable != null && this.wrappedDrawable.setState(stateSet);
    }

    @Override
    public void setTint(int color) {
        if (this.wrappedDrawable != null){
            DrawableCompat.setTint(this.wrappedDrawable, color);
        }
    }

    @Override
    public void setTintList(ColorStateList tint) {
        if (this.wrappedDrawable != null){
            DrawableCompat.setTintList(this.wrappedDrawable, tint);
        }
    }

    @Override
    public void setTintMode(@NonNull PorterDuff.Mode tintMode) {
        if (this.wrappedDrawable != null){
            DrawableCompat.setTintMode(this.wrappedDrawable, tintMode);
        }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // The non-short-circuit | makes the wrapped drawable always receive the call, even when
        // super already reports a change. The result is true if either one changed.
        return super.setVisible(visible, restart) |
                (this.wrappedDrawable != null && this.wrappedDrawable.setVisible(visible, restart));
    }

    @Override
    public void unscheduleDrawable(@NonNull Drawable drawable, @NonNull Runnable runnable) {
        Callback callback = this.getCallback();
        if (callback != null){
            callback.unscheduleDrawable(this, runnable);
        }
    }
}
