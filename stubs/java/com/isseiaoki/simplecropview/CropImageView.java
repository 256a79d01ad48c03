// Stand-in for SimpleCropView's CropImageView, a library no registry here serves. It keeps the
// bitmap it shows, rotates it, and crops the centred square frame (side = shorter side x frame
// scale; CIRCLE also clears the corners outside the circle). The frame can't be dragged.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Offers only two crop modes and one rotation step, while SimpleCropView's CropMode and
 * RotateDegrees hold more values, such as free and fixed-ratio frames and other angles.
 */
public class CropImageView extends ImageView {
    public enum CropMode { SQUARE, CIRCLE }

    public enum RotateDegrees {
        ROTATE_90D(90);

        final int degrees;

        RotateDegrees(int degrees) { this.degrees = degrees; }
    }

    private Bitmap bitmap;
    private CropMode cropMode = CropMode.SQUARE;
    private float frameScale = 1f;

    public CropImageView(Context context) { super(context); }

    public CropImageView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    public void setCropMode(CropMode mode) { cropMode = mode; }

    public void setInitialFrameScale(float scale) { frameScale = Math.max(0.01f, Math.min(1f, scale)); }

    public void rotateImage(RotateDegrees degrees) {
        if (bitmap == null) return;
        Matrix m = new Matrix();
        m.postRotate(degrees.degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    /** The source is read only when no bitmap is shown. */
    public CropRequest crop(Uri source) { return new CropRequest(this, source); }

    public SaveRequest save(Bitmap image) { return new SaveRequest(getContext(), image); }

    public Bitmap getImageBitmap() { return bitmap; }

    public CropMode getCropMode() { return cropMode; }

    Bitmap recortar(Uri source) throws IOException {
        Bitmap src = bitmap;
        if (src == null && source != null) {
            try (InputStream in = getContext().getContentResolver().openInputStream(source)) {
                src = BitmapFactory.decodeStream(in);
            }
        }
        if (src == null) throw new IOException("no image to crop");
        int w = src.getWidth(), h = src.getHeight();
        int lado = Math.max(1, Math.round(Math.min(w, h) * frameScale));
        Bitmap out = Bitmap.createBitmap(src, (w - lado) / 2, (h - lado) / 2, lado, lado);
        if (cropMode == CropMode.CIRCLE) {
            Bitmap circulo = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(circulo);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            c.drawCircle(lado / 2f, lado / 2f, lado / 2f, p);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            c.drawBitmap(out, 0, 0, p);
            out = circulo;
        }
        return out;
    }
}
