/*
 * Holds the answer statistics of one study progress entry: a word count, an answer count, an
 * accuracy kept as text, and a timeout. It is built from the nested "answerstatistics" object or
 * copied from another instance.
 */
package com.obsalin.watch2.Iflytek.Model.Study;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class AnswerStatisticsInfo implements Serializable {
    private static final long serialVersionUID = 441066127415550682L;
    public String getAccuracy() {
        return accuracy;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public long getTimeout() {
        return timeout;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    private int wordCount;
    public AnswerStatisticsInfo(){
        super();
    }

    /**
     * Keys here are camelCase. Missing numbers read as 0 and a missing accuracy as null. jobj must
     * be non-null, since it is dereferenced directly.
     */
    public AnswerStatisticsInfo(JSONObject jobj){
        super();
        setWordCount(jobj.getIntValue("wordCount"));
        setAnswerCount(jobj.getIntValue("answerCount"));
        setAccuracy(jobj.getString("accuracy"));
        setTimeout(jobj.getLongValue("timeout"));
    }

    /**
     * ref must be non-null as well; the copy is made field by field through the setters.
     */
    public AnswerStatisticsInfo(AnswerStatisticsInfo ref){
        super();
        setWordCount(ref.getWordCount());
        setAnswerCount(ref.getAnswerCount());
        setAccuracy(ref.getAccuracy());
        setTimeout(ref.getTimeout());
    }

    private int answerCount;
    private String accuracy;
    private long timeout;
}
