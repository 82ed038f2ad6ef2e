/*
 * Holds one study progress entry for a book: study time, completion, and studied and grasped
 * words, all as strings, plus nested answer statistics. StudyModel builds a list of these from the
 * "list" array of a progress reply and returns it in request.extras.
 */
package com.obsalin.watch2.Iflytek.Model.Study;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class StudyProgressInfo implements Serializable {
    private static final long serialVersionUID = 3533374972716353523L;
    public AnswerStatisticsInfo getAnswerStatisticsInfo() {
        return answerStatisticsInfo;
    }

    public int getBook() {
        return book;
    }

    public String getComplete() {
        return complete;
    }

    public String getGraspingWord() {
        return graspingWord;
    }

    public String getStudyTime() {
        return studyTime;
    }

    public String getStudyWord() {
        return studyWord;
    }

    public void setAnswerStatisticsInfo(AnswerStatisticsInfo answerStatisticsInfo) {
        this.answerStatisticsInfo = answerStatisticsInfo;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public void setComplete(String complete) {
        this.complete = complete;
    }

    public void setGraspingWord(String graspingWord) {
        this.graspingWord = graspingWord;
    }

    public void setStudyTime(String studyTime) {
        this.studyTime = studyTime;
    }

    public void setStudyWord(String studyWord) {
        this.studyWord = studyWord;
    }

    private String studyTime;
    private int book;
    private String complete;
    private String studyWord;
    private String graspingWord;
    private AnswerStatisticsInfo answerStatisticsInfo;
    public StudyProgressInfo(){
        super();
    }
    /**
     * Keys here are all lowercase, unlike the camelCase keys the nested statistics use. jobj must
     * be non-null.
     */
    public StudyProgressInfo(JSONObject jobj){
        super();
        setStudyTime(jobj.getString("studytime"));
        setBook(jobj.getIntValue("book"));
        setComplete(jobj.getString("complete"));
        setStudyWord(jobj.getString("studyword"));
        setGraspingWord(jobj.getString("graspingword"));
        JSONObject jAnswer = jobj.getJSONObject("answerstatistics");
        // The nested object is parsed into its own AnswerStatisticsInfo, so every entry built from
        // JSON carries one.
        setAnswerStatisticsInfo(new AnswerStatisticsInfo(jAnswer));
    }

    /**
     * Copies the scalar fields but assigns the same AnswerStatisticsInfo object, so the copy and
     * ref share it and a change made through one shows in the other. ref must be non-null.
     */
    public StudyProgressInfo(StudyProgressInfo ref){
        super();
        setStudyTime(ref.getStudyTime());
        setBook(ref.getBook());
        setComplete(ref.getComplete());
        setStudyWord(ref.getStudyWord());
        setGraspingWord(ref.getGraspingWord());
        setAnswerStatisticsInfo(ref.getAnswerStatisticsInfo());
    }
}
