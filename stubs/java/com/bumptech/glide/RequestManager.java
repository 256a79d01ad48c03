// Stand-in for Glide 3's RequestManager, a library no registry here serves.
package com.bumptech.glide;

public final class RequestManager {
    RequestManager() {}

    public DrawableRequestBuilder load(String url) { return new DrawableRequestBuilder(url); }
}
