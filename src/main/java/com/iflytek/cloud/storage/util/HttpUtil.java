/*
 * Builds upload requests in two ways: a multipart body carrying one file part, and a request URL
 * made of an action path, an optional fid path segment and a URL-encoded query string. buildUrl
 * first drops blank parameters through removeEmptyValues and then encodes each remaining value
 * with encodeValue. Keys are appended as given, without encoding.
 */
package com.iflytek.cloud.storage.util;

import android.text.TextUtils;

import com.iflytek.net.http.HttpConstants;
import com.iflytek.cloud.storage.file.FormFile;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpUtil {

    /**
     * Applies UTF-8 form encoding, so a space becomes '+'.
     */
    static String encodeValue(String value) {
        String s = null;
        try {
            s = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If encoding fails, the raw value is returned rather than null, so callers can always
        // append the result.
        return s == null ? value : s;
    }

    /**
     * Builds a new map holding only entries whose value is neither null nor empty, and leaves the
     * caller's map as it was; for example {fid=abc, tag=""} gives {fid=abc}.
     */
    static Map<String, String> removeEmptyValues(Map<String, String> map) {
        Map<String,String> reqParameters = new HashMap<String, String>();
        Iterator  iterator = map.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, String> entry = (Map.Entry)iterator.next();
            String value = entry.getValue();
            String key = entry.getKey();
            if (!TextUtils.isEmpty(value)){
                reqParameters.put(key, value);
            }
        }

        return reqParameters;
    }

    /**
     * Writes one form-data part: the delimiter line, headers naming the field and the file, a
     * blank line, the raw file bytes, then the closing delimiter ending in '--'. Returns null if
     * any write fails.
     */
    public static byte[] buildMultiPartBody(FormFile fileItem)
    {
        byte[] arrayOfByte = null;
        ByteArrayOutputStream arrayOutputStream = null;
        try {
            arrayOutputStream = new ByteArrayOutputStream();
            // The closing delimiter below repeats this same prefix, so the two must change
            // together.
            String boundaryPrefix = "-----";
            String boundary = boundaryPrefix + HttpConstants.BOUNDARY;
            String fileNameStr = boundary +"\r\nContent-Disposition: form-data;name=\""
                    + fileItem.getName()
                    + "\"; filename=\""
                    + fileItem.getFileName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
            arrayOutputStream.write(fileNameStr.getBytes("utf-8"));
            arrayOutputStream.write(fileItem.getValue());
            // The CRLF ends the file data so that the closing delimiter starts on its own line.
            arrayOutputStream.write("\r\n".getBytes("utf-8"));
            arrayOutputStream.write(("-----" + HttpConstants.BOUNDARY + "--\r\n").getBytes("utf-8"));

            arrayOfByte = arrayOutputStream.toByteArray();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (arrayOutputStream != null) {
                try {
                    arrayOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return arrayOfByte;
    }

    /**
     * Returns null for an empty map. Example: action "/upload" with {fid=12, name=a b} gives
     * "/upload/12?name=a+b". The fid value goes into the path without encoding.
     */
    public static String buildUrl(Map<String, String> paramsMap, String action) {
        String urlStr = null;
        if (paramsMap.size() == 0) {
            return null;
        }

        Map<String,String> reqParameters = removeEmptyValues(paramsMap);

        if (reqParameters != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(action);

            if (reqParameters.containsKey("fid")) {
                sb.append("/" + reqParameters.get("fid"));
                // Taking fid out of the filtered copy keeps it out of the query string and does
                // not touch the caller's map.
                reqParameters.remove("fid");
            }

            // length before any query parameter is appended
            int first = sb.length();
            Iterator iterator = reqParameters.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                // Comparing with the length after the path gives '?' to the first parameter and
                // '&' to each later one. Query order follows HashMap iteration and is not fixed.
                if (sb.length() == first) {
                    sb.append("?");
                } else {
                    sb.append("&");
                }

                sb.append(key).append("=").append(encodeValue(value));
            }



            urlStr = sb.toString();
        }
        return urlStr;
    }
}
