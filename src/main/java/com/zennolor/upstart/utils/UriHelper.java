package com.zennolor.upstart.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UriHelper {

    /**
     * Current time as yyyyMMddHHmmss, used as a file-name prefix.
     */
    public static String getDate() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date());
    }

    /**
     * A new jpg file in the Pictures folder of the external storage, or null when the folder
     * cannot be made.
     */
    public static Uri getNewImageUrl() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return Uri.fromFile(new File(dir, getDate() + ".jpg"));
    }

    /**
     * The path of a file Uri (the crop output from getNewImageUrl).
     */
    public static String getPathByUri(Context context, Uri uri) {
        return uri.getPath();
    }
}
