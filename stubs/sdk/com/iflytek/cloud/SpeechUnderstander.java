// Stand-in for the speech SDK (com.iflytek.cloud)'s SpeechUnderstander (speech recognition and understanding are a server that can't be had here): the words of the setting watch.speech stand for what was said.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A session runs from startUnderstanding to stopUnderstanding; then the words of the setting
 * (SpokenWords) are understood and the result arrives on the main thread. A reminder gives
 * service "schedule" with semantic.slots.datetime {date, time} and slots.content; other words
 * give only their text. No words give the error MSP_ERROR_NO_DATA.
 */
public class SpeechUnderstander {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private SpeechUnderstanderListener listener;
    private boolean recording;
    private boolean understanding;

    private SpeechUnderstander() {
    }

    public static SpeechUnderstander createUnderstander(Context context, final InitListener initListener) {
        SpeechUnderstander understander = new SpeechUnderstander();
        if (initListener != null) {
            understander.handler.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return understander;
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    /**
     * Only onBeginOfSpeech follows here, never onVolumeChanged as the SDK sends while recording,
     * and the session lasts until stopUnderstanding, since VAD_EOS and the other parameters change
     * nothing.
     */
    public int startUnderstanding(final SpeechUnderstanderListener listener) {
        cancel();
        this.listener = listener;
        recording = true;
        understanding = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBeginOfSpeech();
            }
        });
        return ErrorCode.SUCCESS;
    }

    /** Ends the recording; the result follows. */
    public void stopUnderstanding() {
        if (!recording) {
            return;
        }
        recording = false;
        final SpeechUnderstanderListener target = listener;
        final String words = SpokenWords.current();
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.onEndOfSpeech();
                understanding = false;
                if (words.isEmpty()) {
                    target.onError(new SpeechError(ErrorCode.MSP_ERROR_NO_DATA));
                } else {
                    target.onResult(new UnderstanderResult(understand(words)));
                }
            }
        });
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        recording = false;
        understanding = false;
    }

    public boolean isUnderstanding() {
        return understanding;
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    private static String understand(String words) {
        JSONObject result = new JSONObject(true);
        result.put("text", words);
        SpokenWords reminder = SpokenWords.parse(words);
        if (reminder != null) {
            JSONObject datetime = new JSONObject(true);
            datetime.put("date", reminder.date != null ? reminder.date
                    : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
            datetime.put("time", reminder.time);
            JSONObject slots = new JSONObject(true);
            slots.put("datetime", datetime);
            slots.put("content", reminder.content);
            JSONObject semantic = new JSONObject(true);
            semantic.put("slots", slots);
            result.put("service", "schedule");
            result.put("semantic", semantic);
        }
        return result.toJSONString();
    }
}
