/*
 * Decides whether a path names an audio file purely from its last extension, matched against a
 * fixed list.
 */
package com.iflytek.util.file;

import java.util.Locale;

/**
 * 按文件后缀判断文件类型
 */
public final class FileTypeUtils {

    private static final String[] AUDIO_EXTENSIONS = new String[]{"amr", "mp3", "wav", "pcm",
            "spx", "aac", "m4a", "ogg"};

    private FileTypeUtils() {
    }

    /**
     * 是否是音频文件，只看后缀（不区分大小写），例如 "/a/b.AMR" 为 true，没有后缀为 false
     */
    public static boolean isAudioFile(String path) {
        if (path == null) {
            return false;
        }
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a directory, so "/a.mp3/b" is false.
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return false;
        }
        // Locale.US keeps the lowercasing independent of the device language.
        String extension = path.substring(dot + 1).toLowerCase(Locale.US);
        for (String audio : AUDIO_EXTENSIONS) {
            if (audio.equals(extension)) {
                return true;
            }
        }
        return false;
    }
}
