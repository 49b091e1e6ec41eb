// Stand-in for the image cropper's entry point (activity() and its builder): starts CropImageActivity for request code 203.
package com.theartofdev.edmodo.cropper;

import android.support.v4.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public final class d {
    private static final int CROP_REQUEST_CODE = 203;

    public static a a() {
        return new a();
    }

    public static final class a {
        private final Intent intent = new Intent();

        public a a(int aspectX, int aspectY) {
            intent.putExtra(CropImageActivity.EXTRA_ASPECT_X, aspectX).putExtra(CropImageActivity.EXTRA_ASPECT_Y, aspectY);
            return this;
        }

        public a b(boolean fixAspectRatio) {
            intent.putExtra(CropImageActivity.EXTRA_FIXED, fixAspectRatio);
            return this;
        }

        public a b(int width, int height) {
            intent.putExtra(CropImageActivity.EXTRA_WIDTH, width).putExtra(CropImageActivity.EXTRA_HEIGHT, height);
            return this;
        }

        public a a(Bitmap.CompressFormat format) {
            intent.putExtra(CropImageActivity.EXTRA_FORMAT, format.name());
            return this;
        }

        public a a(int quality) {
            intent.putExtra(CropImageActivity.EXTRA_QUALITY, quality);
            return this;
        }

        // Rotation: this crop step has no rotate control, so there is nothing to switch.
        public a a(boolean allowRotation) {
            return this;
        }

        public a a(Uri output) {
            intent.putExtra(CropImageActivity.EXTRA_OUTPUT, output);
            return this;
        }

        public void a(Context context, Fragment fragment) {
            fragment.startActivityForResult(intent.setClass(context, CropImageActivity.class), CROP_REQUEST_CODE);
        }
    }
}
