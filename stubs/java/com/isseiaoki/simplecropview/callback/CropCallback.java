// Stand-in for SimpleCropView's CropCallback, a library no registry here serves.
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {
    void onSuccess(Bitmap cropped);
    void onError(Throwable e);
}
