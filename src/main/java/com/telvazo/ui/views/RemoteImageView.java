/*
 * Image view that shows an image named by a string: an http URL through a shared ImageLoader, any
 * other non-empty string as a URI, or a not-found state, while showing or hiding optional overlay
 * and progress views. A cached image is read at once on the calling thread; on a miss a
 * LoadingDoneHandler is queued with the loader and later posts the result to its own thread's
 * handler. Each new setImageUrl marks the previous handler as ignored, so a late result for an
 * older URL is dropped.
 */
package com.telvazo.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.telvazo.Logger;

public class RemoteImageView extends ImageView
{
    /**
     * Shared by all instances and created by the first one constructed.
     */
    private static ImageLoader sImageLoader;
    private View mOverlay;
    private View mProgress;
    private Animation mFadeInAnim;
    private LoadingDoneHandler mLoadingDoneHandler;

    // Id of resource to use for background if image could not be loaded,
    // -1 - no background image
    private int mNotFoundImage;

    /**
     * The bitmap last set through setImageBitmap, kept so it can be recycled when it is replaced.
     */
    private Bitmap mBitmap;

    private class LoadingDoneHandler implements ImageLoader.LoadingDoneListener
    {
        /**
         * Set when a newer request replaces this one; it is checked both before posting and when
         * the message arrives.
         */
        private boolean mIgnored;
        /**
         * A Handler created this way is bound to the looper of the thread that creates the
         * LoadingDoneHandler, so the result is applied on that thread.
         */
        private Handler mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                final Bitmap bm = (Bitmap)msg.obj;

                // A request replaced during the delay below is dropped here too.
                if (mIgnored)
                {
                    return;
                }

                // Null means both the cache read and the download failed.
                if (bm == null)
                {
                    onNotFound();
                }
                else
                {
                    onImageLoadDone(bm);
                    startFadeInAnim();
                }
            }
        };

        public LoadingDoneHandler()
        {
        }

        public void ignore()
        {
            mIgnored = true;
        }

        @Override
        public void onLoadingDone(Bitmap bm)
        {
            // Called on a loader worker thread, so the bitmap is passed as the message object
            // instead of being applied here.
            if (!mIgnored)
            {
                Message msg = new Message();
                msg.obj = bm;

                // Deliver the result to the handler's thread after a short delay
                mHandler.sendMessageDelayed(msg, 100);
            }
        }
    }

    public RemoteImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mFadeInAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);

        if (sImageLoader == null)
        {
            sImageLoader = new ImageLoader(context.getApplicationContext());
        }
    }

    /**
     * Does nothing until a view has been created; the null listener means the image is only saved
     * to the cache.
     */
    public static void preCacheImage(String url)
    {
        if (sImageLoader != null)
        {
            sImageLoader.submit(url, null);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        // first field is still referencing the old bitmap and could be recycled
        Bitmap oldBitmap = mBitmap;

        // update field first
        mBitmap = bm;
        super.setImageBitmap(bm);

        // Clearing the image also hides the overlay and the progress view.
        if (bm == null)
        {
            if (mOverlay != null)
            {
                mOverlay.setVisibility(View.INVISIBLE);
            }
            
            if (mProgress != null)
            {
                mProgress.setVisibility(View.INVISIBLE);
            }
        }

        // Setting the same bitmap again does not recycle it; only a replaced bitmap is recycled.
        if (oldBitmap != null && bm != oldBitmap)
        {
            Logger.l("recycle old bitmap");
            oldBitmap.recycle();
        }
    }

    public void setOverlay(View overlay)
    {
        mOverlay = overlay;
    }

    public void setProgress(View progress)
    {
        mProgress = progress;
    }

    public void setImageUrl(String url)
    {
        // The view is cleared before the request, so the old image does not stay visible while a
        // download runs.
        setImageDrawable(null);
        setImageUrl(url, -1);
    }

    public synchronized void setImageUrl(String url, int notFoundImage)
    {
        Logger.l("setImageUrl: " + url);
        mNotFoundImage = notFoundImage;

        if (mLoadingDoneHandler != null)
        {
            // Any result still pending for the earlier URL will now be discarded.
            mLoadingDoneHandler.ignore();
            mLoadingDoneHandler = null;
        }

        if (TextUtils.isEmpty(url))
        {
            onNotFound();
        }
        else if (url.startsWith("android."))
        {
            setRawImage(url);
        }
        else if (!url.startsWith("http"))
        {
            setLocalImage(url);
        }
        else
        {
            // A synchronous file read on the calling thread, so a cached image appears at once
            // without a fade-in.
            Bitmap bitmap = sImageLoader.loadFromFile(url);

            if (bitmap != null)
            {
                onImageLoadDone(bitmap);
            }
            else
            {
                if (mOverlay != null)
                {
                    mOverlay.setVisibility(View.INVISIBLE);
                }
                
                if (mProgress != null)
                {
                    mProgress.setVisibility(View.VISIBLE);
                }

                // A new handler for each request, so ignoring it affects only this request.
                mLoadingDoneHandler = new LoadingDoneHandler();
                sImageLoader.submit(url, mLoadingDoneHandler);
            }
        }
    }

    private void onNotFound()
    {
        // -1 means no fallback resource, so the view is cleared and both extra views are hidden.
        if (-1 == mNotFoundImage)
        {
            setImageBitmap(null);

            if (mOverlay != null)
            {
                mOverlay.setVisibility(View.INVISIBLE);
            }
            
            if (mProgress != null)
            {
                mProgress.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            // The fallback image is shown with the overlay and a fade-in, like a loaded image.
            setImageResource(mNotFoundImage);
            setVisibility(View.VISIBLE);

            if (mOverlay != null)
            {
                mOverlay.setVisibility(View.VISIBLE);
            }
            
            if (mProgress != null)
            {
                mProgress.setVisibility(View.INVISIBLE);
            }

            startFadeInAnim();
        }
    }

    private void onImageLoadDone(Bitmap bm)
    {
        setImageBitmap(bm);
        setVisibility(View.VISIBLE);

        if (mOverlay != null)
        {
            mOverlay.setVisibility(View.VISIBLE);
        }
        
        if (mProgress != null)
        {
            mProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows no bitmap, but makes the view and overlay visible as for a loaded image.
     */
    private void setRawImage(String url)
    {
        setImageBitmap(null);
        setVisibility(View.VISIBLE);

        if (mOverlay != null)
        {
            mOverlay.setVisibility(View.VISIBLE);
        }
        
        if (mProgress != null)
        {
            mProgress.setVisibility(View.INVISIBLE);
        }
    }

    private void setLocalImage(String url)
    {
        setImageURI(Uri.parse(url));
        setVisibility(View.VISIBLE);

        if (mOverlay != null)
        {
            mOverlay.setVisibility(View.VISIBLE);
        }
        
        if (mProgress != null)
        {
            mProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One Animation instance is started on both the view and the overlay.
     */
    private void startFadeInAnim()
    {
        startAnimation(mFadeInAnim);
        if (mOverlay != null)
        {
            mOverlay.startAnimation(mFadeInAnim);
        }
    }
}
