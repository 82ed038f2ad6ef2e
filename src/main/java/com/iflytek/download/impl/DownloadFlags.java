/*
 * Bit constants combined into one int for DownloadHelper.download. Example: VISIBLE | RETRY_RANGE
 * | SILENT is 0x40041; masking with 0xFFFF leaves 0x41 for the task, and the SILENT bit 0x40000
 * stays on the display side. RETRY_MASK is RETRY_RESTART | RETRY_RANGE.
 */
package com.iflytek.download.impl;

/**
 * 下载标志。低16位是交给DownloadManager的任务标志，高16位是DownloadHelper的显示方式。
 */
public final class DownloadFlags {

    /** 任务可见 */
    public static final int VISIBLE = 0x1;
    /** 继续下载时从头开始 */
    public static final int RETRY_RESTART = 0x20;
    /** 继续下载时从断点续传（缺省） */
    public static final int RETRY_RANGE = 0x40;
    /** 两种继续方式所占的位 */
    public static final int RETRY_MASK = 0x60;

    /** 开始前请用户确认 */
    public static final int CONFIRM = 0x10000;
    /** 隐藏后显示安装界面 */
    public static final int INSTALL = 0x20000;
    /** 不显示下载界面 */
    public static final int SILENT = 0x40000;
    /** 隐藏界面时删除任务 */
    public static final int REMOVE_ON_HIDE = 0x100000;
    /** 可以隐藏界面，隐藏时任务转为可见 */
    public static final int CHANGE_VISIBILITY = 0x200000;

    private DownloadFlags() {
    }

    /**
     * These tests read bits above 0xFFFF, so they need the full flags value, not only the task's
     * low half.
     */
    public static boolean isSilentMode(int flags) {
        return (flags & SILENT) != 0;
    }

    public static boolean isRemoveOnHide(int flags) {
        return (flags & REMOVE_ON_HIDE) != 0;
    }

    public static boolean isChangeVisibility(int flags) {
        return (flags & CHANGE_VISIBILITY) != 0;
    }
}
