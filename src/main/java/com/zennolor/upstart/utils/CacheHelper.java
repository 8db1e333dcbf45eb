/*
 * Measures and clears Glide's on-disk image cache off the main thread. clear starts a task whose
 * doInBackground calls Glide's clearDiskCache, which Glide requires to run off the UI thread.
 * getGlideCacheSize hands the cache folder under the app cache directory to a second task. That
 * task walks the folder recursively and sums file lengths, then on the main thread passes the
 * total to the listener as megabyte text.
 */
package com.zennolor.upstart.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Locale;

public class CacheHelper {
    /**
     * Two decimal places and a trailing M; for example 5,242,880 bytes is 5.0 after dividing by
     * 1024 twice and prints as 5.00M.
     */
    public static final String CACHE_FORMATTER = "%.2fM";

    public static void clear(Context context) {
        new ClearGlideCacheTask(context).execute();
    }

    public static void getGlideCacheSize(Context context, CacheSizeListener listener) {
        new GetDiskCacheSizeTask(listener)
                .execute(new File(context.getCacheDir(), "image_manager_disk_cache"));
    }

    public interface CacheSizeListener {
        void onCache(String cacheSize);
    }

    private static class ClearGlideCacheTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public ClearGlideCacheTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Glide.get(context).clearDiskCache();
            return null;
        }
    }

    private static class GetDiskCacheSizeTask extends AsyncTask<File, Void, Long> {
        private CacheSizeListener listener;

        public GetDiskCacheSizeTask(CacheSizeListener listener) {
            this.listener = listener;
        }

        @Override
        protected Long doInBackground(File... params) {
            try {
                long size = 0;
                for (File param : params) {
                    size += calculateSize(param);
                }
                return size;
            } catch (RuntimeException e) {
                e.printStackTrace();
                return 0L;
            }
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            // Runs on the main thread, so the listener may touch views; Locale.ENGLISH keeps the
            // decimal separator a dot whatever the device locale.
            listener.onCache(
                    String.format(Locale.ENGLISH, CACHE_FORMATTER, aLong / 1024f / 1024f)
            );
        }

        /**
         * Recurses through subfolders; a plain file adds its length, and a folder whose listFiles
         * returns null, as on an I/O error, adds nothing.
         */
        private long calculateSize(File file) {
            if (file == null)
                return 0L;
            if (!file.isDirectory())
                return file.length();
            long length = 0;
            File[] fileArray = file.listFiles();
            if (fileArray != null) {
                for (File item : fileArray) {
                    length += calculateSize(item);
                }
            }
            return length;
        }
    }
}
