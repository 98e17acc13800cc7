/*
 * Draws the ImageView's content through the alpha of the mask drawable. The mask goes into one
 * offscreen layer and the image into a second layer composited with SRC_ATOP, so only the parts
 * over opaque mask pixels remain.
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

public class RoundImageView extends ImageView {
	Paint xferPaint = new Paint();
	Paint layerPaint;
	Drawable maskDrawable;
	Rect bounds;
	RectF boundsF;
	
	public RoundImageView(Context context) {
		this(context, null);
	}
    
    public RoundImageView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	// With SRC_ATOP the image layer takes the mask's alpha and is discarded where the mask is
    	// transparent.
    	xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        layerPaint = new Paint();
    	maskDrawable = getResources().getDrawable(R.drawable.mask);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // onDraw uses these for both layer bounds and the mask bounds.
        bounds = new Rect(0, 0, w, h);
        boundsF = new RectF(bounds);
    }

    @Override
    protected void onDraw(Canvas canvas) { 
    	// 12: alpha layer and full colour layer save flags
    	int saveCount = canvas.saveLayer(boundsF, layerPaint, 12);

        // The mask is stretched to the whole view on each draw, so its alpha decides the visible
        // shape at any size.
        maskDrawable.setBounds(bounds);
    	maskDrawable.draw(canvas);
    	
    	// Unwound by restoreToCount, which blends the image onto the mask layer using xferPaint.
    	canvas.saveLayer(boundsF, xferPaint, 0);
        super.onDraw(canvas);
        
        canvas.restoreToCount(saveCount);
    }
}
