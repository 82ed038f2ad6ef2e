// Stand-in for the speech SDK (com.iflytek.cloud)'s TextUnderstander (semantic understanding is a server that can't be had here): understands a text the way SpokenWords reads the words of speech.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The result arrives on the main thread. A reminder gives service "scheduleX" with
 * semantic[0].slots [{name "content", value}, {name "datetime", normValue}], where normValue is
 * the JSON text of {suggestDatetime: "yyyy-MM-ddTHH:mm:ss"}, or "THH:mm:ss" when no date was
 * named; other texts give only their text.
 */
public class TextUnderstander {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private boolean understanding;

    private TextUnderstander() {
    }

    public static TextUnderstander createTextUnderstander(Context context, final InitListener initListener) {
        TextUnderstander understander = new TextUnderstander();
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
     * onError is never called here, where the SDK reports failures such as a network error through
     * it; the parameters set are stored but never read.
     */
    public int understandText(final String text, final TextUnderstanderListener listener) {
        understanding = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                understanding = false;
                listener.onResult(new UnderstanderResult(understand(text)));
            }
        });
        return ErrorCode.SUCCESS;
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        understanding = false;
    }

    public boolean isUnderstanding() {
        return understanding;
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    private static String understand(String text) {
        JSONObject result = new JSONObject(true);
        result.put("text", text);
        SpokenWords reminder = SpokenWords.parse(text);
        if (reminder != null) {
            JSONArray slots = new JSONArray();
            JSONObject content = new JSONObject(true);
            content.put("name", "content");
            content.put("value", reminder.content);
            slots.add(content);
            JSONObject normValue = new JSONObject(true);
            normValue.put("suggestDatetime", (reminder.date == null ? "" : reminder.date) + "T" + reminder.time);
            JSONObject datetime = new JSONObject(true);
            datetime.put("name", "datetime");
            datetime.put("normValue", normValue.toJSONString());
            slots.add(datetime);
            JSONObject semantic = new JSONObject(true);
            semantic.put("slots", slots);
            JSONArray semantics = new JSONArray();
            semantics.add(semantic);
            result.put("service", "scheduleX");
            result.put("semantic", semantics);
        }
        return result.toJSONString();
    }
}
