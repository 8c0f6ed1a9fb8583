/*
 * Image view that resizes each incoming bitmap to the size of a mask bitmap and gives it the
 * mask's alpha, keeping its own colors. The resulting bitmap is drawn at the view's origin without
 * scaling, with a black rounded border around the view's edges. The mask comes from a drawable
 * resource in the constructor and can be replaced through setMask.
 */
package com.telvazo.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.telvazo.R;

public class MaskedImage extends RemoteImageView
{
    private Paint mPaint;
    private Paint mBorderPaint;
    private Bitmap mMask;

    public MaskedImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mBorderPaint.setColor(Color.BLACK);
        mBorderPaint.setStrokeWidth(3);
        mBorderPaint.setStyle(Paint.Style.STROKE);

        // The cast requires the resource to be a BitmapDrawable.
        BitmapDrawable bd = (BitmapDrawable)context.getApplicationContext().getResources().getDrawable(R.drawable.hs_image_bg);
        setMask(bd.getBitmap());
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        if (null != bm)
        {
            // Scaling to the mask's exact size makes each source pixel line up with the mask pixel
            // at the same coordinates.
            Bitmap scaledSrcBmp = Bitmap.createScaledBitmap(bm, mMask.getWidth(), mMask.getHeight(), true);
            Bitmap dstBmp = Bitmap.createBitmap(scaledSrcBmp.getWidth(), scaledSrcBmp.getHeight(), Bitmap.Config.ARGB_8888);

            for (int y = 0; y < scaledSrcBmp.getHeight(); y++)
            {
                for (int x = 0; x < scaledSrcBmp.getWidth(); x++)
                {
                    int color = scaledSrcBmp.getPixel(x, y);
                    int r = Color.red(color);
                    int g = Color.green(color);
                    int b = Color.blue(color);

                    int mask_color = mMask.getPixel(x, y);
                    int a = Color.alpha(mask_color);
                    // Color comes from the image and alpha from the mask; for example, a mask
                    // pixel with alpha 0 makes that pixel fully transparent.
                    dstBmp.setPixel(x, y, Color.argb(a, r, g, b));
                }
            }
            scaledSrcBmp.recycle();
            // The caller's bitmap is recycled, so it must not be used after this call.
            bm.recycle();
            bm = dstBmp;
        }

        // A null bitmap is passed on unchanged, which clears the image.
        super.setImageBitmap(bm);
    }
    
    /**
     * Affects only bitmaps set afterwards; one already shown keeps its old alpha.
     */
    public void setMask(Bitmap mask)
    {
        mMask = mask;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Drawable d = getDrawable();

        if (null != d && d instanceof BitmapDrawable)
        {
            Bitmap b = ((BitmapDrawable)d).getBitmap();

            if (null == b)
            {
                super.onDraw(canvas);
            }
            else
            {
                // Drawn unscaled at 0,0, so the bitmap's size, set by the mask, decides what area
                // is covered.
                canvas.drawBitmap(b, 0, 0, mPaint);
                RectF rect = new RectF();
                rect.right = getWidth();
                rect.bottom = getHeight();
                // Corner radii are 8 px, and the 3 px stroke is centred on the view's edge, so its
                // outer half falls outside the canvas.
                canvas.drawRoundRect(rect, 8, 8, mBorderPaint);
            }
        }
        else
        {
            super.onDraw(canvas);
        }
    }
}
