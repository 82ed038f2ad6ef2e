/*
 * Reads a whole InputStream into a String in the given charset and always closes the stream
 * afterwards.
 */
package com.obsalin.watch2.Iflytek.productmanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class StreamReader {

    /**
     * 读取数据流
     *
     * @param inputStream 数据流
     * @return 以charset字符集表示的字符串
     */
    public static String readStream(InputStream inputStream, String charset) throws IOException {
        // A null stream yields an empty string instead of an exception.
        if (inputStream == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        char[] buffer = new char[1024];
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, charset));
            int n = 0;
            // Copies up to 1024 chars at a time until read returns -1. A read into a non-empty
            // buffer never returns 0, so the > 0 test ends only at end of stream.
            while ((n = reader.read(buffer)) > 0) {
                writer.write(buffer, 0, n);
            }

            return writer.toString();
        } finally {
            // The stream is closed on every path, including when an unsupported charset name means
            // the reader was never built.
            inputStream.close();
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
        }
    }
}
