/*
 * Sets an Intent's data URI and MIME type. From Build.VERSION_CODES.N on, it also grants the
 * receiver read access to that URI, and write access when permissionWrite is true; earlier
 * releases get no grant flags.
 */
package com.obsalin.watch2.Iflytek.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class IntentHelper {
    public static void setDataWithFlags(Context context, Intent intent, String dataType, Uri uri, boolean permissionWrite) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(uri, dataType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (permissionWrite) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            intent.setDataAndType(uri, dataType);
        }
    }
}
