/*
 * Writes a bitmap as a JPEG into a fixed folder and reports the outcome with a toast. The folder
 * is chosen once, when the class loads: the external storage root if it is mounted, otherwise the
 * data directory, plus a fixed subfolder name.
 */
package com.zennolor.upstart.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoSaveHelper {
    private static final String FILE_DIR = (Environment.getExternalStorageState().equals(
            Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory() .getPath() :
            Environment.getDataDirectory().getPath()) + "/新贵";

    public static void saveBitmap(Bitmap data, Context context) {
        FileOutputStream fout;
        try {
            File file = new File(FILE_DIR);
            if (!file.exists()) {
                file.mkdirs();
            }

            // createTempFile adds a unique part after the prefix, so repeated saves don't
            // overwrite each other.
            File photoFile = File.createTempFile(UriHelper.getDate(), ".jpg", file);
            fout = new FileOutputStream(photoFile);
            try {
                data.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                fout.flush();
            } finally {
                fout.close();
            }
            ToastHelper.makeText(context, "图片保存成功，请到/新贵目录下查看");
        } catch (IOException e) {
            e.printStackTrace();
            ToastHelper.makeText(context, "图片保存失败");
        }
    }

}
