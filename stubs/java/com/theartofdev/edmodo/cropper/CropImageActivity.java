// Stand-in for the image cropper's crop screen: asks for an image (ACTION_GET_CONTENT, image/*), crops its centre to
// the asked aspect, scales it to the asked size, writes it to the output Uri and returns that Uri with RESULT_OK.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    static final String EXTRA_ASPECT_X = "aspectX";
    static final String EXTRA_ASPECT_Y = "aspectY";
    static final String EXTRA_FIXED = "fixAspectRatio";
    static final String EXTRA_WIDTH = "outputWidth";
    static final String EXTRA_HEIGHT = "outputHeight";
    static final String EXTRA_FORMAT = "outputFormat";
    static final String EXTRA_QUALITY = "outputQuality";
    static final String EXTRA_OUTPUT = "output";

    private static final int PICK_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_REQUEST_CODE) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
        } else {
            try {
                Uri output = crop(data.getData());
                // The cropped Uri comes back as the result intent's data, whereas the library puts
                // it in a CropImage.ActivityResult extra.
                setResult(RESULT_OK, new Intent().setData(output));
            } catch (Exception e) {
                // Any failure gives RESULT_CANCELED here; the library answers a failed crop with
                // its own error result code and the exception in the result.
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }

    private Uri crop(Uri source) throws Exception {
        Intent request = getIntent();
        Bitmap picked;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            picked = BitmapFactory.decodeStream(in);
        }
        if (picked == null) {
            throw new IllegalArgumentException("not an image: " + source);
        }
        int width = picked.getWidth();
        int height = picked.getHeight();
        int aspectX = request.getIntExtra(EXTRA_ASPECT_X, 0);
        int aspectY = request.getIntExtra(EXTRA_ASPECT_Y, 0);
        if (request.getBooleanExtra(EXTRA_FIXED, false) && aspectX > 0 && aspectY > 0) {
            if (width * aspectY > height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(picked, (picked.getWidth() - width) / 2, (picked.getHeight() - height) / 2,
                width, height);
        int outWidth = request.getIntExtra(EXTRA_WIDTH, 0);
        int outHeight = request.getIntExtra(EXTRA_HEIGHT, 0);
        if (outWidth > 0 && outHeight > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true);
        }
        String format = request.getStringExtra(EXTRA_FORMAT);
        Uri output = request.getParcelableExtra(EXTRA_OUTPUT);
        // The output is a file Uri (Uri.fromFile), so it is written as a file.
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            cropped.compress(format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format),
                    request.getIntExtra(EXTRA_QUALITY, 90), out);
        }
        return output;
    }
}
