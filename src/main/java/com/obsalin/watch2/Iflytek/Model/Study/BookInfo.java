/*
 * Holds one textbook entry: a string id, a publish string and an int book number. It is built from
 * one element of the server's "books" array.
 */
package com.obsalin.watch2.Iflytek.Model.Study;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class BookInfo implements Serializable {
    private static final long serialVersionUID = -8800642559681658373L;
    public int getBook() {
        return book;
    }
    public String getId() {
        return id;
    }
    public String getPublish() {
        return publish;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPublish(String publish) {
        this.publish = publish;
    }

    private String id;
    public BookInfo(){
        super();
    }

    /**
     * A missing "book" reads as 0 and missing strings read as null. jobj, like ref in the copy
     * constructor, must be non-null.
     */
    public BookInfo(JSONObject jobj){
        super();
        setId(jobj.getString("id"));
        setPublish(jobj.getString("publish"));
        setBook(jobj.getIntValue("book"));
    }

    public BookInfo(BookInfo ref){
        super();
        setId(ref.getId());
        setPublish(ref.getPublish());
        setBook(ref.getBook());
    }
    private String publish;
    private int book;
}
