/*
 * Plain holder for one slice of a target's points pie. Nothing checks the colour format or the
 * sign of points, and fields start null or 0 until set.
 */
package com.obsalin.watch2.Iflytek.Model.Habit;

/**
 * The points one habit gave towards a target, with the colour ("#RRGGBB") of its pie slice.
 */
public class TargetCompleteDetailInfo {
    private String color;
    private String content;
    private int points;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }
}
