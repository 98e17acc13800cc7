/*
 * Draws the ImageView's normal content clipped to the alpha of the freeseries_mask drawable. The
 * mask is painted into one offscreen layer and the image into a second layer that is blended back
 * with SRC_ATOP, so image pixels show only where the mask is opaque.
 */
package com.talvoro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talvoro.R;

public class FsRoundImageView extends ImageView {
    Paint xferPaint = new Paint();
    Paint layerPaint;
    Drawable maskDrawable;
    Rect bounds;
    RectF boundsF;

    public FsRoundImageView(Context context) {
        this(context, null);
    }

    public FsRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // SRC_ATOP keeps source pixels only where the destination, here the mask layer, already
        // has alpha.
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        layerPaint = new Paint();
        maskDrawable = getResources().getDrawable(R.drawable.freeseries_mask);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached here so onDraw can size both layers and the mask without allocating on every
        // draw.
        bounds = new Rect(0, 0, w, h);
        boundsF = new RectF(bounds);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 12: alpha layer and full colour layer save flags
        int saveCount = canvas.saveLayer(boundsF, layerPaint, 12);

        maskDrawable.setBounds(bounds);
        maskDrawable.draw(canvas);

        // When restoreToCount unwinds this layer, its contents are blended onto the mask layer
        // with xferPaint's SRC_ATOP mode.
        canvas.saveLayer(boundsF, xferPaint, 0);
        super.onDraw(canvas);

        canvas.restoreToCount(saveCount);
    }
}
