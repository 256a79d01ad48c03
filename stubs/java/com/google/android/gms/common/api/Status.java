// Stand-in for Google Play services' Status, which can't be had here. There is no settings dialog
// to resolve with, so startResolutionForResult does nothing.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) { this.statusCode = statusCode; }

    public int getStatusCode() { return statusCode; }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {}
}
