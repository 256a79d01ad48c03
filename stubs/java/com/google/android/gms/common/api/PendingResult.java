// Stand-in for Google Play services' PendingResult, which can't be had here.
package com.google.android.gms.common.api;

public interface PendingResult<R> {
    void setResultCallback(ResultCallback<R> callback);
}
