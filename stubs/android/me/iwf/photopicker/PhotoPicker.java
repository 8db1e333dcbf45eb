// Stand-in for PhotoPicker (not served by any registry): only what this app calls.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PhotoPicker {

    public static final int REQUEST_CODE = 233;
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";

    static final String EXTRA_PHOTO_COUNT = "PHOTO_COUNT";
    static final String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";
    static final String EXTRA_SHOW_GIF = "SHOW_GIF";
    static final String EXTRA_PREVIEW_ENABLED = "PREVIEW_ENABLED";

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Bundle options = new Bundle();

        public Builder setPhotoCount(int photoCount) {
            options.putInt(EXTRA_PHOTO_COUNT, photoCount);
            return this;
        }

        /**
         * The camera and preview flags are stored here, but the stub's PhotoPickerActivity never
         * reads them, unlike the library's picker.
         */
        public Builder setShowCamera(boolean showCamera) {
            options.putBoolean(EXTRA_SHOW_CAMERA, showCamera);
            return this;
        }

        public Builder setShowGif(boolean showGif) {
            options.putBoolean(EXTRA_SHOW_GIF, showGif);
            return this;
        }

        public Builder setPreviewEnabled(boolean previewEnabled) {
            options.putBoolean(EXTRA_PREVIEW_ENABLED, previewEnabled);
            return this;
        }

        public void start(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, PhotoPickerActivity.class);
            intent.putExtras(options);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
