/*
 * Holds the data for one settings row: title, content, icon, image URL, click listener, red-dot
 * flag, button background and view type. SettingAdapter reads these to pick a layout and fill it
 * in.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.view.View;

public class SettingItem {
    /**
     * Title and content start empty rather than null, so a row never given them binds as blank
     * text.
     */
    private CharSequence title = "";
    private CharSequence content = "";
    /**
     * 0 means no icon; the adapter then clears the row's image.
     */
    private int iconRes;
    private View.OnClickListener clickListener;
    private boolean redDotVisible = false;
    /**
     * 2 is not one of the adapter's special types, so items use the standard icon row by default.
     * 4 selects the spacer.
     */
    private int viewType = 2;
    private String imageUrl;
    /**
     * 0 means the button keeps the background from its layout.
     */
    private int backgroundRes;

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setRedDotVisible(boolean redDotVisible) {
        this.redDotVisible = redDotVisible;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getContent() {
        return content;
    }

    public int getViewType() {
        return viewType;
    }

    public boolean isRedDotVisible() {
        return redDotVisible;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }
}
