// Stand-in for Glide 3's GlideAnimation, a library no registry here serves (no animation is run).
package com.bumptech.glide.request.animation;

public interface GlideAnimation<R> {}
