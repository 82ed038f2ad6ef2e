/*
 * Plain holder for one habit-record entry, with no parsing or defaults. Fields start as 0 or null
 * until set. goodHabitName is meaningful for type 1 entries and content for the reward entries.
 */
package com.obsalin.watch2.Iflytek.Model.Habit;

/**
 * One entry of the child's habit record: type 1 is points for a habit (goodHabitName), type 11 a
 * reward that was set. createTime is in seconds.
 */
public class HabitRecordInfo {
    private long createTime;
    private int type;
    private String goodHabitName;
    private String content;

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getGoodHabitName() {
        return goodHabitName;
    }

    public void setGoodHabitName(String goodHabitName) {
        this.goodHabitName = goodHabitName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
