/*
 * Holds per-book word counts: a total word count, and recite and grasping counts each paired with
 * a detail string. StudyModel builds these from the "list" array of the grasping reply and caches
 * the list. getGraspingStateByBook then hands out copies of the matching entry.
 */
package com.obsalin.watch2.Iflytek.Model.Study;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class WordGraspingStateInfo implements Serializable {
    private static final long serialVersionUID = 4328027850572226181L;
    public int getBook() {
        return book;
    }

    public int getGraspingCount() {
        return graspingCount;
    }

    public String getGraspingDetail() {
        return graspingDetail;
    }

    public int getReciteCount() {
        return reciteCount;
    }

    public String getReciteDetail() {
        return reciteDetail;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public void setGraspingCount(int graspingCount) {
        this.graspingCount = graspingCount;
    }

    public void setGraspingDetail(String graspingDetail) {
        this.graspingDetail = graspingDetail;
    }

    public void setReciteCount(int reciteCount) {
        this.reciteCount = reciteCount;
    }

    public void setReciteDetail(String reciteDetail) {
        this.reciteDetail = reciteDetail;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    private int wordCount;
    private int reciteCount;
    private String reciteDetail;
    private int graspingCount;
    private String graspingDetail;
    private int book;

    public WordGraspingStateInfo(){
        super();
    }

    /**
     * Keys here are camelCase. Missing counts read as 0 and missing details as null. jobj must be
     * non-null.
     */
    public WordGraspingStateInfo(JSONObject jobj){
        super();
        setBook(jobj.getIntValue("book"));
        setWordCount(jobj.getIntValue("wordCount"));
        setReciteCount(jobj.getIntValue("reciteCount"));
        setReciteDetail(jobj.getString("reciteDetail"));
        setGraspingCount(jobj.getIntValue("graspingCount"));
        setGraspingDetail(jobj.getString("graspingDetail"));
    }

    /**
     * Every field is an int or an immutable String, so this field copy fully separates the result
     * from ref. That is what lets getGraspingStateByBook hand it out without exposing the cache.
     * ref must be non-null.
     */
    public WordGraspingStateInfo(WordGraspingStateInfo ref){
        super();
        setBook(ref.getBook());
        setWordCount(ref.getWordCount());
        setReciteCount(ref.getReciteCount());
        setReciteDetail(ref.getReciteDetail());
        setGraspingCount(ref.getGraspingCount());
        setGraspingDetail(ref.getGraspingDetail());
    }
}
