// Stand-in for Glide 3's entry point, a library no registry here serves. Loads really happen on the
// host: see DrawableRequestBuilder.
package com.bumptech.glide;

import android.support.v4.app.FragmentActivity;

public final class Glide {
    private Glide() {}

    public static RequestManager with(FragmentActivity activity) { return new RequestManager(); }
}
