// Stand-in for Glide 3's entry point, a library no registry here serves. Loads really happen on the
// host: see DrawableRequestBuilder. pendingRequests() lets a test wait for them.
package com.bumptech.glide;

import android.support.v4.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicInteger;

public final class Glide {
    static final AtomicInteger PENDING = new AtomicInteger();

    private Glide() {}

    public static RequestManager with(FragmentActivity activity) { return new RequestManager(); }

    /** Loads started and not yet delivered to their view. */
    public static int pendingRequests() { return PENDING.get(); }
}
