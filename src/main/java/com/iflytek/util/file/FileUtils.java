/*
 * Static, stateless helpers for files and byte arrays: picking a free path prefix, writing a byte
 * array to a file and reading it back, slicing and joining arrays, and resolving a Uri to a local
 * path. IOExceptions in the file methods come back as false or null.
 */
package com.iflytek.util.file;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public final class FileUtils {
    private static final String[] IMAGE_EXTENTIONS = new String[]{"png", "gif",
            "jpg", "ico", "tiff", "tif", "bmp", "dib", "jfif", "jpe", "jpeg"};

    /**
     * 生成唯一的路径前缀：若parent + fileName或parent + extension已存在，
     * 则在parent后追加"-"与随机递增的序号，直到两者都不存在
     *
     * @param parent    路径前缀
     * @param fileName  第一个后缀
     * @param extension 第二个后缀
     * @return 可用的路径前缀，找不到时返回null
     */
    public static String uniqueFilePath(String parent, String fileName,
                                        String extension) {
        // first check
        String pathWithFileName = parent + fileName;
        String pathWithExtension = parent + extension;
        if (new File(pathWithFileName).exists() || new File(pathWithExtension).exists()) {
            int suffix = 1;
            // second check
            String prefix = parent + "-";
            Random random = new Random(SystemClock.uptimeMillis());
            // The outer loop runs with i = 1, 10, ..., 10^8, nine rounds of nine tries, so at most
            // 81 prefixes are checked. In round one nextInt(1) is 0, so N goes 1 to 9; later
            // rounds jump by 1 to i each try. The largest N reachable is 1 + 9 × 111111111 =
            // 1000000000, which still fits in an int.
            for (int i = 1; i < 1000000000; i = i * 10) {
                for (int j = 0; j < 9; j++) {
                    parent = prefix + suffix;
                    pathWithFileName = parent + fileName;
                    pathWithExtension = parent + extension;
                    if (!new File(pathWithFileName).exists() && !new File(pathWithExtension).exists()) {
                        return parent;
                    }
                    suffix += random.nextInt(i) + 1;
                }
            }
            // After all 81 tries fail, null is returned.
            parent = null;
        }

        return parent;
    }

    /**
     * 写bytes至文件
     *
     * @param bytes
     * @param path
     * @return 写入成功返回true，创建或写入文件失败返回false
     */
    public static boolean writeBytesToFile(byte[] bytes, String path) {
        FileOutputStream out = null;
        File interimFile = new File(path);
        // Missing parent directories are created first; if that fails, createNewFile or the stream
        // throws an IOException below and the method returns false.
        if (!interimFile.getParentFile().exists()) {
            File dir = interimFile.getParentFile();
            dir.mkdirs();
        }
        ByteArrayInputStream bufIs = null;
        try {
            // An existing file is not an error here: FileOutputStream truncates it, so old content
            // is replaced.
            interimFile.createNewFile();
            out = new FileOutputStream(interimFile);
            bufIs = new ByteArrayInputStream(bytes);
            byte[] buffer = new byte[8192];

            int dataLen = -1;
            dataLen = bufIs.read(buffer);
            while (dataLen != -1) {
                out.write(buffer, 0, dataLen);
                dataLen = bufIs.read(buffer);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            // 写入失败时关闭流并返回false
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e2) {
                }
            }
            if (bufIs != null) {
                try {
                    bufIs.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 读取文件内容
     *
     * @param path
     * @return 文件的byte数据，读取失败时返回null
     */
    public static byte[] readFileBytes(String path) {
        byte[] data = null;
        FileInputStream in = null;
        try {
            File file = new File(path);
            in = new FileInputStream(file);
            ByteArrayOutputStream bis = new ByteArrayOutputStream(1000);
            // 空文件时缓冲区不能为0，否则read一直返回0
            byte[] buffer = new byte[Math.max((int) file.length(), 1024)];
            int ch;
            // The buffer is sized to the file length when that is at least 1024, so a file usually
            // arrives in one read; the loop still gathers any further chunks.
            while ((ch = in.read(buffer)) != -1) {
                bis.write(buffer, 0, ch);
            }
            bis.close();
            data = bis.toByteArray();
        } catch (FileNotFoundException e) {

            // A missing file and a read error are both only printed, leaving data null.
            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return data;
    }

    /**
     * Returns a new array of exactly length bytes starting at offset; a range outside value makes
     * System.arraycopy throw.
     */
    public static byte[] copyRange(byte[] value, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(value, offset, out, 0, length);
        return out;
    }

    /**
     * Returns a fresh array and leaves both inputs untouched; a null out counts as empty, so
     * concatBytes([1,2], [3]) gives [1,2,3] and concatBytes(null, [3]) gives a copy of [3].
     */
    public static byte[] concatBytes(byte[] out, byte[] in) {
        if (out == null) {
            out = new byte[in.length];
            System.arraycopy(in, 0, out, 0, in.length);
        } else {
            byte[] temp = new byte[out.length];
            System.arraycopy(out, 0, temp, 0, out.length);
            out = new byte[out.length + in.length];
            System.arraycopy(temp, 0, out, 0, temp.length);
            System.arraycopy(in, 0, out, temp.length, in.length);
        }
        return out;
    }

    /**
     * 取得 Uri 指向的本地文件路径: file 的路径, 或 content 在 MediaStore 中记录的路径
     *
     * @return 文件路径，无法取得时返回null
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // Only the file scheme is answered directly; any other scheme goes to the content
        // resolver.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        // A null cursor or an empty result leaves path null; the cursor is closed once read.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
