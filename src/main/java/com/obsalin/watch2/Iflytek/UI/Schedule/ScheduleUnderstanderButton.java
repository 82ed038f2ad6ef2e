/*
 * A push-to-talk button that turns speech into a one-time ScheduleInfo. Pressing it starts an
 * iFlytek speech-understanding session and shows a non-cancelable prompt dialog. Releasing it
 * switches the dialog to an understanding state, starts the frame animation and stops recording,
 * so speechListener receives the result. speechListener accepts a schedule result with a datetime
 * slot directly; otherwise it resends the recognized text through understandText, and textListener
 * then parses the text understander's scheduleX result. Both paths end in saveSchedule or a notify
 * method, and each of these dismisses the dialog before calling the ScheduleUnderstandListener.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hbxwatchfeidian.cn.R;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.TextUnderstander;
import com.iflytek.cloud.TextUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;
import com.obsalin.watch2.Iflytek.Framework.storage.StoragePaths;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.OurUtility.FrameAnimator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScheduleUnderstanderButton extends Button {
    /**
     * Localized reminder phrase, loaded in init and prepended by understandText when the text
     * lacks it.
     */
    private String remindText;

    private ScheduleUnderstandListener listener;
    private SpeechUnderstander speechUnderstander; // 语音语义识别
    private TextUnderstander textUnderstander; // 纯文本语义识别
    private Dialog dialog;
    private TextView titleView;
    private TextView contentView;
    private ImageView iconView;
    private FrameAnimator voiceAnimator;
    private Context context;
    /**
     * Frames that FrameAnimator cycles while the result is awaited after release.
     */
    private int[] voiceIcons = {
            R.drawable.voice_m_01,
            R.drawable.voice_m_02,
            R.drawable.voice_m_03,
            R.drawable.voice_m_04,
            R.drawable.voice_m_05,
            R.drawable.voice_m_06,
            R.drawable.voice_m_07,
            R.drawable.voice_m_08,
            R.drawable.voice_m_09,
            R.drawable.voice_m_10,
            R.drawable.voice_m_11,
    };


    public ScheduleUnderstanderButton(Context context) {
        super(context);
        init(context);
    }

    public ScheduleUnderstanderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScheduleUnderstanderButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by both understanders; any non-success init code is reported as failure.
     */
    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            if (code != ErrorCode.SUCCESS) {
                notifyFailure();
            }
        }
    };

    private TextUnderstanderListener textListener = new TextUnderstanderListener() {
        @Override
        public void onError(SpeechError e) {
            notifyFailure();
        }

        @Override
        public void onResult(UnderstanderResult result) {
            if (null == result) {
                notifyUnrecognized();
                return;
            }

            String text = result.getResultString();
            if (TextUtils.isEmpty(text)) {
                notifyUnrecognized();
                return;
            }

            JSONObject json_info;
            try {
                json_info = JSON.parseObject(text);
            } catch (Exception e) {
                notifyUnrecognized();
                return;
            }


            String s = null;
            // The raw text is required even though content falls back to it later.
            s = json_info.getString("text");
            if (null == s) {
                notifyUnrecognized();
                return;
            }


            s = json_info.getString("service");
            // The text path accepts only scheduleX, unlike the speech path, which accepts
            // schedule.
            if (null == s || !s.equals("scheduleX")) {
                notifyUnrecognized();
                return;
            }

            JSONArray json_array_semantic = json_info.getJSONArray("semantic");
            if (null == json_array_semantic) {
                notifyUnrecognized();
                return;
            }
            // Only the first semantic entry is read.
            JSONObject json_0_semantic = json_array_semantic.getJSONObject(0);
            JSONArray json_array_slots = json_0_semantic.getJSONArray("slots");
            if (null == json_array_slots) {
                notifyUnrecognized();
                return;
            }

            String name = null;
            String content = "";
            String date_time = "";
            JSONObject json_obj_slot;

            // Each slot is matched by name, and a later slot with the same name overwrites an
            // earlier one. Only the content and datetime slots are kept.
            for (int i = 0; i < json_array_slots.size(); i++) {
                json_obj_slot = json_array_slots.getJSONObject(i);

                name = json_obj_slot.getString("name");


                if( name.equals("content") ){
                    content = json_obj_slot.getString("value");
                }else if ( name.equals("datetime") ) {
                    s = json_obj_slot.getString("normValue");
                    // normValue holds JSON as a string, so it is parsed a second time to reach
                    // suggestDatetime.
                    JSONObject json_obj_normvalue = JSONObject.parseObject(s);
                    date_time = json_obj_normvalue.getString("suggestDatetime");
                }else if ( name.equals("name") ) {
                    s = json_obj_slot.getString("value");

                }
            }

            // Without a content slot, the whole recognized text becomes the reminder content.
            if( TextUtils.isEmpty(content) ) content = json_info.getString("text");

            String str_date = "";
            String str_time = "";
            // If no datetime slot came, date_time is empty and charAt throws. The catch leaves
            // both strings empty.
            try {
                // a leading 'T' means only a time was given, so the date is today
                boolean bNow = (date_time.charAt(0) == 'T');
                if (bNow) {
                    str_time = date_time.substring(1, date_time.length());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    str_date = sdf.format(new Date(System.currentTimeMillis()));
                }else{
                    // Otherwise the value is split at the first T: the part before it is the date
                    // and the part after it is the time.
                    str_date = date_time.substring(0, date_time.indexOf("T"));
                    str_time = date_time.substring(date_time.indexOf("T")+1, date_time.length());
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            // Rejects zero dates. An empty date left by the catch above passes on to saveSchedule,
            // whose parse reports unrecognized on a ParseException.
            if( str_date==null || str_date.equals("0") || str_date.equals("0000-00-00") || str_time==null || str_time==null ){
                notifyUnrecognized();
                return;
            }

            saveSchedule( str_date, str_time, content );

        }
    };

    private SpeechUnderstanderListener speechListener = new SpeechUnderstanderListener() {
        @Override
        public void onResult(UnderstanderResult result) {
            if (null == result) {
                notifyUnrecognized();
                return;
            }

            String text = result.getResultString();
            if (TextUtils.isEmpty(text)) {
                notifyUnrecognized();
                return;
            }

            JSONObject json_info;
            try {
                json_info = JSON.parseObject(text);
            } catch (Exception e1) {
                notifyUnrecognized();
                return;
            }

            // Once the text is present, every later miss falls back to text understanding instead
            // of reporting unrecognized.
            String nlp_text = null;
            String s = null;
            s = json_info.getString("text");
            if (null == s) {
                notifyUnrecognized();
                return;
            }
            nlp_text = s;

            String service_text = null;
            s = json_info.getString("service");
            if (null == s) {
                understandText(nlp_text);
                return;
            }
            service_text = s;

            if (!service_text.equals("schedule")) {
                understandText(nlp_text);
                return;
            }

            JSONObject slots;

            // Here semantic and slots are objects, not the array shape that textListener reads.
            if (null == (slots = json_info.getJSONObject("semantic"))) {
                understandText( nlp_text );
                return;
            }
            if (null == (slots = slots.getJSONObject("slots"))) {
                understandText( nlp_text );
                return;
            }

            JSONObject datetime;
            if (null == (datetime = slots.getJSONObject("datetime"))) {
                understandText( nlp_text );
                return;
            }

            String year_str = null;
            String time_str = null;
            year_str = datetime.getString("date");
            time_str = datetime.getString("time");

            String reminder = null;
            reminder = slots.getString("content");

            // Once a datetime slot exists, a missing or zero part is final and does not fall back
            // to text understanding.
            if (year_str == null || year_str.equals("0") || year_str.equals("0000-00-00") || time_str == null || reminder == null) {
                notifyUnrecognized();
                return;
            }

            saveSchedule(year_str, time_str, reminder);
        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }

        @Override
        public void onVolumeChanged(int i, byte[] bytes) {
            // Maps the value to six icon frames in bands of five: up to 5 shows 01, 6 to 10 shows
            // 02, and so on up to 06 above 25. For example, 12 shows 03.
            if (i <= 5) {
                iconView.setImageResource(R.drawable.speech_recognize_01);
            } else if (i <= 10) {
                iconView.setImageResource(R.drawable.speech_recognize_02);
            } else if (i <= 15) {
                iconView.setImageResource(R.drawable.speech_recognize_03);
            } else if (i <= 20) {
                iconView.setImageResource(R.drawable.speech_recognize_04);
            } else if (i <= 25) {
                iconView.setImageResource(R.drawable.speech_recognize_05);
            } else {
                iconView.setImageResource(R.drawable.speech_recognize_06);
            }
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(SpeechError e) {
            // An audio record error is reported as a missing permission; every other error is
            // reported as a failure.
            if (e.getErrorCode() == ErrorCode.ERROR_AUDIO_RECORD) {
                notifyPermissionDenied();
            } else {
                notifyFailure();
            }
        }


    };

    private void init(Context context) {
        // In the layout editor nothing is created, so these fields stay null.
        if (isInEditMode())
            return;

        this.context = context;

        speechUnderstander = SpeechUnderstander.createUnderstander(context, initListener);
        textUnderstander = TextUnderstander.createTextUnderstander(context, initListener);

        dialog = new Dialog(context, R.style.custom_dialog_loading);
        dialog.setContentView(R.layout.schedule_recognize_dialog);
        // The dialog is not cancelable, so only saveSchedule and the notify methods close it.
        // Closing it stops the animator through the dismiss listener below.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (voiceAnimator != null) voiceAnimator.stop();
            }
        });
        iconView = (ImageView) dialog.findViewById(R.id.iv_recognize);
        titleView = (TextView) dialog.findViewById(R.id.tv_dialog_title);
        contentView = (TextView) dialog.findViewById(R.id.tv_dialog_content);

        remindText = context.getString(R.string.remind_me);
    }

    /**
     * Applied on each press before a session starts. The recorded audio is written to
     * SpeechCache.wav under the external root path.
     */
    private void setRecognizerParams() {
        speechUnderstander.setParameter("language", "zh_cn");
        speechUnderstander.setParameter("accent", "mandarin");
        speechUnderstander.setParameter("vad_bos", "15000");
        speechUnderstander.setParameter("vad_eos", "30000");
        speechUnderstander.setParameter("asr_ptt", "1");
        speechUnderstander.setParameter("audio_format", "wav");
        speechUnderstander.setParameter("asr_audio_path", StoragePaths.externalRoot + "/SpeechCache.wav");
    }

    private void understandText(String text) {
        if( text == null ) return;

        // If a text request is still running, it is cancelled and this text is dropped, not
        // queued.
        if( textUnderstander.isUnderstanding() ){
            textUnderstander.cancel();
        }else{
            // For example, text X without the phrase R becomes RX; text that already contains the
            // phrase is sent unchanged.
            if( !text.contains(remindText) )
                text = remindText.concat(text);

            // A non-success start code is reported at once; otherwise results arrive in
            // textListener.
            if( ErrorCode.SUCCESS != textUnderstander.understandText(text, textListener) )
                notifyFailure();
        }
    }

    private void saveSchedule(String dateString, String timeString, String content) {
        // Dismissed first, so every outcome closes the dialog, even when the arguments are
        // rejected.
        if (dialog.isShowing()) dialog.dismiss();
        if( content == null || dateString == null || timeString == null ) return;

        ScheduleInfo schedule = new ScheduleInfo();
        // Always a one-time entry, so spoken schedules never carry week days.
        schedule.setType(ScheduleInfo.TYPE_ONCE);
        schedule.setContent(content);

        String dateTimeString = dateString + " " + timeString;

        Date date;
        try {
            date = ScheduleInfo.DATE_TIME_FORMAT.parse(dateTimeString);
            // Stored in seconds, the unit the adapter multiplies back by 1000, so 90000 ms becomes
            // 90.
            schedule.setTime(date.getTime() / 1000);
        } catch (ParseException e) {
            notifyUnrecognized();
            return;
        }

        if (listener != null) listener.onScheduleReady(schedule);
    }

    private void notifyFailure() {
        if (dialog.isShowing()) dialog.dismiss();
        if (listener != null) listener.onFailure();
    }

    private void notifyUnrecognized() {
        if (dialog.isShowing()) dialog.dismiss();
        if (listener != null) listener.onUnrecognized();
    }

    private void notifyPermissionDenied() {
        if (dialog.isShowing()) dialog.dismiss();
        if (listener != null) listener.onPermissionDenied();
    }

    private boolean hasRecordPermission() {
        // Below Android M, permissions are granted at install time, so no runtime check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Running sessions are cancelled before destroy. The dialog is then closed, and its
        // dismiss listener stops the animator.
        if (speechUnderstander.isUnderstanding()) speechUnderstander.cancel();
        speechUnderstander.destroy();
        if ( textUnderstander.isUnderstanding() ) textUnderstander.cancel();
        textUnderstander.destroy();
        if( dialog.isShowing() ) dialog.dismiss();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (hasRecordPermission()) {
                    // Parameters are set before the session check, so a newly started session uses
                    // them.
                    setRecognizerParams();
                    if (speechUnderstander.isUnderstanding()) speechUnderstander.stopUnderstanding();
                    else if (ErrorCode.SUCCESS != speechUnderstander.startUnderstanding(speechListener)) {
                        // No session: the dialog is not shown, and the release starts no animator.
                        voiceAnimator = null;
                        notifyFailure();
                        break;
                    }

                    titleView.setText(R.string.please_talk);
                    contentView.setText(R.string.accurate_time_and_content);
                    iconView.setImageResource(R.drawable.speech_recognize_01);

                    // Built here but started only on release. While talking, onVolumeChanged
                    // drives the icon instead; after release, the frames cycle until the result
                    // arrives.
                    voiceAnimator = new FrameAnimator(iconView, voiceIcons, 100, null);

                    dialog.show();
                } else listener.onPermissionDenied();
                break;
            case MotionEvent.ACTION_UP:
                // Release stops recording, and the understander then delivers its result to
                // speechListener. Actions other than down and up are ignored.
                titleView.setText(R.string.understanding);
                contentView.setText("");
                if (voiceAnimator != null) voiceAnimator.start();
                speechUnderstander.stopUnderstanding();
                break;
        }

        // Returning true for every action, ACTION_DOWN included, keeps later events such as
        // ACTION_UP coming to this view.
        return true;
    }

    public void setScheduleUnderstandListener(ScheduleUnderstanderButton.ScheduleUnderstandListener listener) {
        this.listener = listener;
    }

    /**
     * onScheduleReady receives a one-time ScheduleInfo with its content and a time in seconds. The
     * other callbacks come from notifyUnrecognized, notifyFailure and notifyPermissionDenied.
     * onPermissionDenied is also called directly on press when the record permission is missing.
     */
    public interface ScheduleUnderstandListener {
        void onScheduleReady(ScheduleInfo scheduleInfo);
        void onUnrecognized();
        void onFailure();
        void onPermissionDenied();
    }
}
