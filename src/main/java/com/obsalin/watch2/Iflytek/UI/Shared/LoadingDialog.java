/*
 * Shows a dialog with a frame-by-frame image animation and a hint text. The frames and message
 * given to the constructor are kept until onCreate, which inflates the layout, finds both views
 * and then applies them. Attaching to the window starts the animator and detaching stops it and
 * dismisses the dialog. A null or empty frame array falls back to the built-in 24 frames.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.OurUtility.FrameAnimator;

public class LoadingDialog extends Dialog {
    private ImageView imageView;
    private TextView hintView;

    private FrameAnimator animator;

    private int[] defaultFrames = new int[] {
            R.drawable.loading_0001,
            R.drawable.loading_0002,
            R.drawable.loading_0003,
            R.drawable.loading_0004,
            R.drawable.loading_0005,
            R.drawable.loading_0006,
            R.drawable.loading_0007,
            R.drawable.loading_0008,
            R.drawable.loading_0009,
            R.drawable.loading_0010,
            R.drawable.loading_0011,
            R.drawable.loading_0012,
            R.drawable.loading_0013,
            R.drawable.loading_0014,
            R.drawable.loading_0015,
            R.drawable.loading_0016,
            R.drawable.loading_0017,
            R.drawable.loading_0018,
            R.drawable.loading_0019,
            R.drawable.loading_0020,
            R.drawable.loading_0021,
            R.drawable.loading_0022,
            R.drawable.loading_0023,
            R.drawable.loading_0024
    };

    /**
     * Null or empty means the default frames are used.
     */
    private int[] frames;
    private String message;

    public LoadingDialog(Activity activity, int[] frames, String message){
        super(activity, R.style.custom_dialog_loading);

        this.frames = frames;
        this.message = message;
    }

    /**
     * Needs hintView, which exists only after onCreate has run. Before that, give the message to
     * the constructor. A null message keeps the current text.
     */
    public LoadingDialog setMessage(String message){
        if (message != null){
            this.message = message;
            this.hintView.setText(this.message);
        }

        return this;
    }

    /**
     * Any animator already running is stopped and dropped first, so two animators never drive the
     * same image view. This needs imageView, so it must run after onCreate.
     */
    public LoadingDialog setFrames(int[] frames){
        if (this.animator != null){
            this.animator.stop();
            this.animator = null;
        }

        if (frames == null || frames.length == 0){
            this.animator = new FrameAnimator(this.imageView, this.defaultFrames, 100, null);
        }else{
            this.animator = new FrameAnimator(this.imageView, frames, 100, null);
        }

        return this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Makes sure an animator exists before starting, in case none has been built yet.
        if (this.animator == null){
            this.setFrames(this.frames);
        }

        this.animator.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_loading_dialog);

        this.imageView = (ImageView)this.findViewById(R.id.iv_loading);
        this.hintView = (TextView)this.findViewById(R.id.tv_loading_hint);

        // Frames are set before the message, and both only after both views have been found.
        this.setFrames(this.frames);

        this.setMessage(this.message);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (this.animator == null){
            this.setFrames(this.frames);
        }

        // The animation is stopped before dismissing, so it does not keep running after the dialog
        // leaves the window.
        this.animator.stop();

        this.dismiss();
    }
}
