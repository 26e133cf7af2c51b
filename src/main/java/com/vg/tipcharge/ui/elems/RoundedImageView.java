/*
 * Draws a bitmap image center-cropped to the view's measured size and clipped to a rounded
 * rectangle. The result is cached in roundedBitmap, so this work runs only on the first draw. Each
 * of the three image setters clears the cache before passing the image to ImageView, so the next
 * onDraw rebuilds it from the new image.
 */
package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView
{
    
    /**
     * Rounded result at the measured size; it is rebuilt only after an image setter clears it to
     * null.
     */
    private Bitmap roundedBitmap;
    
    public RoundedImageView(final Context context)
    {
        super(context);
    }
    
    public RoundedImageView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public RoundedImageView(final Context context, final AttributeSet attrs,
            final int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onDraw(final Canvas canvas)
    {
        // No image, or one that is not a bitmap, is drawn as a plain ImageView draws it.
        if (!(getDrawable() instanceof BitmapDrawable))
        {
            super.onDraw(canvas);
            return;
        }
        if (roundedBitmap == null)
        {
            final int w = getMeasuredWidth();
            final int h = getMeasuredHeight();
            final Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            final int bw = bitmap.getWidth();
            final int bh = bitmap.getHeight();
            // The larger ratio makes the image cover the whole view and crops the overflow. For
            // example, a 200x100 bitmap in a 100x100 view uses max(0.5, 1.0) = 1.0 and is drawn at
            // x = -50, which keeps the middle.
            final float scale = Math.max((float) w / bw, (float) h / bh);
            final float x = (w - bw * scale) / 2.0f;
            final float y = (h - bh * scale) / 2.0f;
            final RectF dst = new RectF(x, y, x + bw * scale, y + bh * scale);
            final Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) (bw * scale), (int) (bh * scale), true);
            final Bitmap.Config config = bitmap.getConfig();
            final Bitmap viewBitmap = Bitmap.createBitmap(w, h, config);
            final Canvas newCanvas = new Canvas(viewBitmap);
            newCanvas.drawBitmap(resizedBitmap, null, dst, null);
            
            Bitmap output = null;
            final Context context = getContext();
            final int bitmapWidth = viewBitmap.getWidth();
            final int bitmapHeight = viewBitmap.getHeight();
            // ARGB_8888 provides the alpha channel needed for the transparent corners.
            output = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
                    Bitmap.Config.ARGB_8888);
            final Canvas newCanvasRounder = new Canvas(output);
            
            final float densityMultiplier = context.getResources()
                    .getDisplayMetrics().density;
            
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
            final RectF rectF = new RectF(rect);
            
            // The corner radius is 3.5% of the shorter side times the screen density; for example,
            // a 100-pixel-high view at density 2.0 gets a 7-pixel radius.
            float roundPx;
            if (bitmapHeight <= bitmapWidth)
            {
                roundPx = bitmapHeight * 0.035f * densityMultiplier;
            }
            else
            {
                roundPx = bitmapWidth * 0.035f * densityMultiplier;
            }
            
            paint.setAntiAlias(true);
            newCanvasRounder.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            // The rounded rectangle serves as a mask and its colour never shows, because SRC_IN
            // below keeps the image's pixels only where this mask is opaque.
            newCanvasRounder.drawRoundRect(rectF, roundPx, roundPx, paint);
            
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            newCanvasRounder.drawBitmap(viewBitmap, rect, rect, paint);
            
            roundedBitmap = output;
            viewBitmap.recycle();
        }
        // Drawn at the view's origin because the cache was built at the full measured size.
        canvas.drawBitmap(roundedBitmap, 0, 0, null);
    }
    
    @Override
    public void setImageBitmap(final Bitmap bm)
    {
        // Each setter clears the cache first, so the next draw rounds the new image and not the
        // old one.
        roundedBitmap = null;
        super.setImageBitmap(bm);
    }
    
    @Override
    public void setImageDrawable(final Drawable drawable)
    {
        roundedBitmap = null;
        super.setImageDrawable(drawable);
    }
    
    @Override
    public void setImageResource(final int resId)
    {
        roundedBitmap = null;
        super.setImageResource(resId);
    }
    
}
