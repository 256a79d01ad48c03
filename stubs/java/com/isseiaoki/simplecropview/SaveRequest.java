// Stand-in for SimpleCropView's SaveRequest, a library no registry here serves: writes the bitmap
// as JPEG (quality 100) through the ContentResolver, then reports on the main looper if asked.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.IOException;
import java.io.OutputStream;

public class SaveRequest {
    private final Context context;
    private final Bitmap image;

    SaveRequest(Context context, Bitmap image) {
        this.context = context;
        this.image = image;
    }

    public void execute(final Uri uri, final SaveCallback callback) {
        Throwable e = null;
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new IOException("cannot open " + uri);
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception ex) {
            e = ex;
        }
        if (callback == null) return;
        final Throwable error = e;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) callback.onSuccess(uri); else callback.onError(error);
            }
        });
    }
}
