// Stand-in for SimpleCropView's SaveCallback, a library no registry here serves.
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {
    void onSuccess(Uri uri);
    void onError(Throwable e);
}
