/*
 * Holds per-watch counts of voice use in five categories, read from the "speech" object of a
 * report, plus a derived total. WatchStatModel builds one for each report and keeps its own copy.
 */
package com.obsalin.watch2.Iflytek.Model.Stat;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class SpeechInfo implements Serializable {
    private static final long serialVersionUID = 5227095286169066310L;
    /**
     * Starts as "" rather than null, so a constructor given a null watch id still leaves a
     * non-null value.
     */
    private String watchId = "";
    private int chat = 0;
    private int translation = 0;
    private int poetry = 0;
    private int calculate = 0;
    private int funPlay = 0;

    public int getCalculate() {
        return calculate;
    }

    public int getChat() {
        return chat;
    }

    public int getFunPlay() {
        return funPlay;
    }

    /**
     * Adds up all five counters. For example, chat 3, translation 1, poetry 0, calculate 2 and
     * funPlay 4 give 10.
     */
    public int getInteraction() {
        return chat + calculate + translation + funPlay + poetry;
    }

    public int getPoetry() {
        return poetry;
    }

    public int getTranslation() {
        return translation;
    }

    public String getWatchId() {
        return watchId;
    }

    public SpeechInfo(){ }

    /**
     * Counters missing from the object read as 0. The key for funPlay is the lowercase "funplay".
     */
    public SpeechInfo(JSONObject jobj, String watchId){
        if(watchId != null)
            this.watchId = watchId;
        if(jobj != null){
            chat = jobj.getIntValue("chat");
            translation = jobj.getIntValue("translation");
            poetry = jobj.getIntValue("poetry");
            calculate = jobj.getIntValue("calculate");
            funPlay = jobj.getIntValue("funplay");
        }
    }

    /**
     * A null source keeps the defaults: "" and all zeros.
     */
    public SpeechInfo(SpeechInfo ref){
        super();
        if(ref != null){
            this.watchId = ref.getWatchId();
            this.chat = ref.getChat();
            this.translation = ref.getTranslation();
            this.poetry = ref.getPoetry();
            this.calculate = ref.getCalculate();
            this.funPlay = ref.getFunPlay();
        }
    }
}
