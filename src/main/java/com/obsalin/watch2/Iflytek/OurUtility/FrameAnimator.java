/*
 * Plays a looping frame animation in an ImageView: a Runnable posted on a Handler advances through
 * drawable resource ids, shows each for the same duration and reschedules itself. start() launches
 * the loop; stop() only clears a flag that the next tick reads before it ends the loop and calls
 * the stop listener. On Honeycomb and later, frames are decoded into one shared mutable bitmap
 * sized from the first frame; after one failed decode the animator switches to plain resource
 * loading for good.
 */
package com.obsalin.watch2.Iflytek.OurUtility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public class FrameAnimator {

    /**
     * Held softly, so the animator alone does not keep the view alive; once the reference is
     * cleared, the next tick ends the loop and calls the listener as stop() would.
     */
    private SoftReference<ImageView> viewRef;

    private AnimationStopListener listener;

    private int[] resourceIds;
    private int[] frameDurations;

    /**
     * Index of the frame last shown, -1 before the first tick so the first advance shows frame 0;
     * start() does not reset it, so a restart continues from the next frame.
     */
    private int frameIndex;
    private boolean started;
    private boolean playing;

    private Handler handler;

    private Bitmap reusableBitmap = null;
    private BitmapFactory.Options decodeOptions;


    public FrameAnimator(ImageView view, int[] resourceIds, int frameStayTime, AnimationStopListener listener) {

        this.viewRef = new SoftReference<>(view);

        this.resourceIds = resourceIds;
        this.frameDurations = new int[resourceIds.length];
        for (int i = 0; i < frameDurations.length; i++) {
            frameDurations[i] = frameStayTime;
        }

        this.listener = listener;

        // Bound to the Looper of the thread running the constructor, so every tick runs on that
        // thread.
        handler = new Handler();

        frameIndex = -1;
        started = false;
        playing = false;

        view.setImageResource(this.resourceIds[0]);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Needs at least one resource id, and the first must load as a BitmapDrawable, because
            // its bitmap's width, height and config size the shared decode target.
            Bitmap initBitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
            reusableBitmap = Bitmap.createBitmap(initBitmap.getWidth(), initBitmap.getHeight(), initBitmap.getConfig());
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inBitmap = reusableBitmap;
            decodeOptions.inMutable = true;
            decodeOptions.inSampleSize = 1;
        }

    }


    public synchronized void start() {

        if (!started) {

            started = true;

            Runnable frameAnimateRunnable = new Runnable() {
                @Override
                public void run() {

                    ImageView view = viewRef.get();
                    if (started && view != null) {

                        playing = true;

                        frameIndex += 1;
                        if (frameIndex >= resourceIds.length) {
                            frameIndex = 0;
                        }

                        // Scheduled before the decode, so a frame's duration counts from the start
                        // of its tick; the index also advances while the view is hidden, and only
                        // the drawing is skipped.
                        handler.postDelayed(this, frameDurations[frameIndex]);

                        if (view.isShown()) {
                            int resourceId = resourceIds[frameIndex];
                            if(reusableBitmap != null){
                                Bitmap bitmap = null;
                                try {
                                    //不需要改变图片大小的情况
                                    bitmap = BitmapFactory.decodeResource(view.getResources(), resourceId, decodeOptions);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (bitmap != null) {
                                    view.setImageBitmap(bitmap);
                                } else {
                                    //续用Bitmap失败，设置普通的图片资源
                                    view.setImageResource(resourceId);
                                    //续用失败，不再续用Bitmap
                                    reusableBitmap.recycle();
                                    reusableBitmap = null;
                                }
                            }else{
                                view.setImageResource(resourceId);
                            }
                        }

                    } else {

                        playing = false;
                        if (listener != null) {
                            listener.onAnimationStopped();
                        }

                    }

                }
            };
            // A tick still pending from before a stop() is dropped, so only one loop runs.
            handler.removeCallbacksAndMessages(null);
            handler.post(frameAnimateRunnable);

        }

    }


    /**
     * Only clears the flag. The pending tick sees it, stops rescheduling and calls the listener,
     * so the stop callback comes later and not from here. A start() before that tick drops it,
     * and the animation goes on without a stop callback.
     */
    public synchronized void stop() {
        started = false;
    }


    public boolean isPlaying() {
        return playing;
    }


    public interface AnimationStopListener {

        public void onAnimationStopped();

    }

}
