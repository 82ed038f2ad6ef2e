/*
 * Converts the int sex code to an enum and back. Any unknown code becomes Unknown, which converts
 * back to 0. For example, 5 gives Unknown and then 0.
 */
package com.obsalin.watch2.Iflytek.Model.Shared;

/**
 * 性别, 服务器和数据库中以 int 保存: 1 男, 2 女, 其他未知
 */
public enum Sex {
    Unknown(0),
    Man(1),
    Woman(2);

    private final int value;

    Sex(int value) {
        this.value = value;
    }

    /**
     * 1 gives Man, 2 gives Woman and any other number gives Unknown.
     */
    public static Sex valueOf(int value) {
        switch (value) {
            case 1:
                return Man;
            case 2:
                return Woman;
            default:
                return Unknown;
        }
    }

    public int toIntValue() {
        return value;
    }

    /**
     * The int value as text, as sent in the "sex" request parameter.
     */
    public String toIntString() {
        return String.valueOf(value);
    }
}
