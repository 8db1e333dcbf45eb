package com.zennolor.upstart.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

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
     * A file Uri gives its path; a content Uri gives the MediaStore data column.
     */
    public static String getPathByUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String path = null;
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
            return path;
        }
        return uri.getPath();
    }
}
