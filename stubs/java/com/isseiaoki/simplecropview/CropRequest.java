// Stand-in for SimpleCropView's crop request, a library no registry here serves: crops at once and
// reports on the main looper, after the caller returns.
package com.isseiaoki.simplecropview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.isseiaoki.simplecropview.callback.CropCallback;

public class CropRequest {
    private final CropImageView view;
    private final Uri source;

    CropRequest(CropImageView view, Uri source) {
        this.view = view;
        this.source = source;
    }

    public void execute(final CropCallback callback) {
        Bitmap r = null;
        Throwable e = null;
        try {
            r = view.recortar(source);
        } catch (Exception ex) {
            e = ex;
        }
        final Bitmap recorte = r;
        final Throwable error = e;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) callback.onSuccess(recorte); else callback.onError(error);
            }
        });
    }
}
