/*
 * Layout whose drawing is replaced by one bitmap, its background, cut to a fraction set by
 * setProgress. draw does not call super, so neither the normal background nor any child is drawn.
 */
package com.telvazo.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PlayerProgressBar extends LinearLayout
{
    private float mProgress;
    private Bitmap mProgressBitmap;
    private Paint mPaint;
    private Rect mSrcRect;
    private RectF mDstRect;

    public PlayerProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setProgress(float progress)
    {
        // Values outside 0 to 1 are ignored, and the previous progress stays.
        if (progress >= 0.0f && progress <= 1.0f)
        {
            mProgress = progress;
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Set up on the first draw; the background must be a BitmapDrawable.
        if (null == mProgressBitmap)
        {
            BitmapDrawable bg = (BitmapDrawable)getBackground();
            mProgressBitmap = bg.getBitmap();
            mSrcRect = new Rect(0, 0, mProgressBitmap.getWidth(), mProgressBitmap.getHeight());
            mDstRect = new RectF();
            // The drawn height is the bitmap's own height, not the view's.
            mDstRect.bottom = mProgressBitmap.getHeight();
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        // For example, progress 0.25 with a 400 px bitmap in a 200 px view copies source x 0 to
        // 100 into destination x 0 to 50.
        mSrcRect.right = (int)(mProgress * mProgressBitmap.getWidth());
        mDstRect.right = mProgress * getWidth();
        canvas.drawBitmap(mProgressBitmap, mSrcRect, mDstRect, mPaint);
    }
}
