// Stand-in for Glide 3's request builder, a library no registry here serves. into() shows the
// placeholder at once, downloads the URL on a background thread, decodes it with BitmapFactory and
// sets it into the view on the main looper; on failure it shows the error drawable, if any. No cache.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Every into() call starts a fresh download on a pool of four daemon threads shared by all
 * builders.
 */
public final class DrawableRequestBuilder {
    private static final ExecutorService DESCARGAS = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "glide-stand-in");
            t.setDaemon(true);
            return t;
        }
    });

    private final String url;
    private int errorId, placeholderId;

    DrawableRequestBuilder(String url) { this.url = url; }

    /**
     * The strategy is ignored and nothing is cached, unlike Glide, which keeps memory and disk
     * caches.
     */
    public DrawableRequestBuilder diskCacheStrategy(DiskCacheStrategy strategy) { return this; }
    public DrawableRequestBuilder error(int resourceId) { errorId = resourceId; return this; }
    public DrawableRequestBuilder placeholder(int resourceId) { placeholderId = resourceId; return this; }
    /**
     * The duration is ignored and no fade runs, unlike Glide, which cross-fades the new image in.
     */
    public DrawableRequestBuilder crossFade(int durationMs) { return this; }

    public void into(ImageView view) { into(new GlideDrawableImageViewTarget(view)); }

    public void into(final GlideDrawableImageViewTarget target) {
        final ImageView view = target.getView();
        if (placeholderId != 0) view.setImageResource(placeholderId);
        final Handler main = new Handler(Looper.getMainLooper());
        DESCARGAS.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = descargar(url);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            target.onResourceReady(new GlideDrawable(view.getResources(), bitmap), null);
                        } else if (errorId != 0) {
                            view.setImageResource(errorId);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap descargar(String url) {
        if (url == null || url.isEmpty()) return null;
        try {
            URLConnection c = new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            try (InputStream in = c.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
