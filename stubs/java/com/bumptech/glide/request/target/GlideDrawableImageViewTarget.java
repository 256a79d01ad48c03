// Stand-in for Glide 3's GlideDrawableImageViewTarget, a library no registry here serves: puts the
// loaded drawable into its ImageView.
package com.bumptech.glide.request.target;

import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;

public class GlideDrawableImageViewTarget {
    private final ImageView view;

    public GlideDrawableImageViewTarget(ImageView view) { this.view = view; }

    public ImageView getView() { return view; }

    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
        view.setImageDrawable(resource);
    }
}
