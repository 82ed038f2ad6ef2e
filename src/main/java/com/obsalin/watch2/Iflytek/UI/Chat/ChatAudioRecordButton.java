/*
 * A hold-to-talk button that records the microphone to a new AMR-NB file while a finger stays
 * down. A press checks the record permission, then startRecording creates the file and starts a
 * MediaRecorder. A release calls stopRecording and reports the elapsed seconds with the file name,
 * while a cancel stops the recorder and deletes the file. The recorder field is non-null only
 * while a recording runs, so a release or cancel after a refused permission or a failed start does
 * nothing. The focus listener hears true when recording starts and false whenever it ends or fails
 * to start.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.storage.StoragePaths;

import java.io.File;
import java.util.UUID;

/**
 * Hold to record a voice message, release to finish. The recording goes to an AMR file in
 * StoragePaths.tempDirPath, and the listener gets its length in seconds and its bare file name.
 */
public class ChatAudioRecordButton extends LinearLayout {

    /**
     * The layout every button inflates as its face. It is read in the constructor, so it has to be
     * set before the button is inflated.
     */
    private static int layoutResourcesId = R.layout.chat_record_button_layout_small;

    private TextView hintText;
    private AudioRecordListener recordListener;
    private FocusChangeListener focusChangeListener;
    /**
     * Non-null only between a successful start and the next stop; the up and cancel branches test
     * it before touching the recorder.
     */
    private MediaRecorder recorder;
    /**
     * Kept from the press so that release and cancel use the same file; it is a bare name joined
     * to tempDirPath by plain string concatenation.
     */
    private String fileName;
    /**
     * Uptime in milliseconds, taken only after recorder.start has succeeded.
     */
    private long startTime;

    public ChatAudioRecordButton(Context context) {
        this(context, null);
    }

    public ChatAudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(layoutResourcesId, this, true);
        hintText = (TextView) findViewById(R.id.tv_record_hint);
        hintText.setText(R.string.chat_record_hold_to_talk);
    }

    public static void setLayoutResourcesId(int layoutId) {
        layoutResourcesId = layoutId;
    }

    public void setAudioRecordListener(AudioRecordListener listener) {
        recordListener = listener;
    }

    /**
     * Overloads View.setOnFocusChangeListener by parameter type; it has no effect on view focus
     * and only receives recording start and end.
     */
    public void setOnFocusChangeListener(FocusChangeListener listener) {
        focusChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every branch returns true, so the button keeps receiving the rest of the gesture after
        // the press, even when permission was refused.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (recordListener != null) {
                        recordListener.onPermissionRequired();
                    }
                    return true;
                }
                startRecording();
                return true;
            case MotionEvent.ACTION_UP:
                // The recorder is null if the press found no permission or the start failed, so
                // such a release reports nothing.
                if (recorder != null) {
                    // Example: a start at uptime 10000 ms and a release at 12500 ms gives 2.5
                    // seconds.
                    float seconds = stopRecording();
                    if (recordListener != null) {
                        recordListener.onRecordFinished(seconds, fileName);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // The touch was taken away (by a dialog or a scroll): the recording is dropped.
                if (recorder != null) {
                    stopRecording();
                    new File(StoragePaths.tempDirPath + fileName).delete();
                }
                return true;
            default:
                return true;
        }
    }

    private void startRecording() {
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(true);
        }
        // A random UUID name gives each press its own file, so an earlier recording is never
        // overwritten.
        fileName = UUID.randomUUID().toString() + ".amr";
        File file = new File(StoragePaths.tempDirPath + fileName);
        recorder = new MediaRecorder();
        try {
            // The file is made at the press, so the recording has its place from the start.
            file.getParentFile().mkdirs();
            file.createNewFile();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.d("ChatAudioRecordButton", "record start failed " + e);
            // On failure the recorder is released and cleared, and startTime, the pressed state
            // and the hint are left untouched.
            recorder.release();
            recorder = null;
            file.delete();
            if (focusChangeListener != null) {
                focusChangeListener.onFocusChange(false);
            }
            if (recordListener != null) {
                recordListener.onRecordFailed();
            }
            return;
        }
        // Timing starts only after start() succeeds, so setup time is not counted in the reported
        // length.
        startTime = SystemClock.uptimeMillis();
        setPressed(true);
        hintText.setText(R.string.chat_record_release_to_end);
    }

    /**
     * Ends the recording and returns its length in seconds.
     */
    private float stopRecording() {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop throws when nothing was recorded; the empty file tells the listener so.
            Log.d("ChatAudioRecordButton", "record stop failed " + e);
        }
        recorder.release();
        // Cleared so that a later up or cancel event cannot stop or release this recorder a second
        // time.
        recorder = null;
        setPressed(false);
        hintText.setText(R.string.chat_record_hold_to_talk);
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(false);
        }
        // Dividing by 1000f keeps the fraction: 1234 ms becomes 1.234 seconds, not 1.
        return (SystemClock.uptimeMillis() - startTime) / 1000f;
    }

    public interface AudioRecordListener {
        /**
         * The recorder could not start.
         */
        void onRecordFailed();

        /**
         * time is the length in seconds; filePath is the file name in StoragePaths.tempDirPath.
         */
        void onRecordFinished(float time, String filePath);

        /**
         * The microphone permission is missing; nothing was recorded.
         */
        void onPermissionRequired();
    }

    public interface FocusChangeListener {
        /**
         * true when a recording starts, false when it ends.
         */
        void onFocusChange(boolean isOnFocus);
    }
}
