/*
 * A plain mutable pair of strings with getters and setters. Both fields start null, and the
 * setters store values without any check.
 */
package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

/**
 * One of the watch's numbers: what it is and the number.
 */
public class PhoneItem {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
