/*
 * Loads a bitmap for a URL on a worker thread: it checks the cache file first, downloads on a
 * miss, and passes the bitmap, or null, to the listener on that worker thread. A download is
 * streamed into a part file named per thread, which is renamed to the cache name only after the
 * full body is read, and the result is then decoded from the cache. The cache name comes from the
 * URL's hash code, and cleanImageFiles removes cached files by extension.
 */
package com.telvazo.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telvazo.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images by URL. A file in app-private storage serves as the cache, and a miss triggers a
 * download. Two workers run the loads, and the queue merges waiting requests for the same URL,
 * each listener still called.
 */
public class ImageLoader
{
    /**
     * Used for all file access, so cache files live in the app's private files directory.
     */
    private Context mAppContext;
    private FirstInLastOutWorkQueue mExecutor;

    public interface LoadingDoneListener
    {
        void onLoadingDone(Bitmap bm);
    }

    /**
     * Queued with its URL as the tag, so pending requests for the same URL merge and every
     * listener is still called.
     */
    private class LoadingTask implements Runnable
    {
        private String mUrl;
        private LoadingDoneListener mListener;

        public LoadingTask(String url, LoadingDoneListener listener)
        {
            mUrl = url;
            mListener = listener;
        }

        @Override
        public void run()
        {
            // The cache is checked again on the worker, because another request may have saved the
            // file since submit.
            Bitmap bm = loadFromFile(mUrl);
            if (bm == null)
            {
                bm = downloadImage(mAppContext, mUrl);
            }
            // The listener is null for pre-cache requests, which only fill the file.
            if (mListener != null)
            {
                // Runs on the worker thread; bm is null when both the cache read and the download
                // fail.
                mListener.onLoadingDone(bm);
            }
        }
    }

    public ImageLoader(Context appContext)
    {
        mAppContext = appContext;
        // Two workers, so at most two loads run at once.
        mExecutor = new FirstInLastOutWorkQueue(2);
    }

    public void submit(String url, LoadingDoneListener listener)
    {
        mExecutor.execute(new LoadingTask(url, listener), url);
    }

    /**
     * Also called directly on the caller's thread; it returns null when the cache file is missing,
     * because openFileInput then throws and the exception is caught, or when the data does not
     * decode.
     */
    public Bitmap loadFromFile(String url)
    {
        Bitmap bm = null;

        try
        {
            InputStream is = mAppContext.openFileInput(getFileName(url));

            if (is != null)
            {
                try
                {
                    // BitmapFactory returns null rather than throwing for data it cannot decode.
                    bm = BitmapFactory.decodeStream(is);
                }
                catch (Exception e)
                {
                    Logger.l(e);
                }
                is.close();
            }
        }
        catch (Exception ignored)
        {
        }

        return bm;
    }

    public static void cleanImageFiles(Context context)
    {
        try
        {
            // listFiles returns null if the directory cannot be listed, hence the check below.
            File files[] = context.getFilesDir().listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String fileName)
                {
                    // Matches by extension only, so any such file in the directory is deleted;
                    // cache files and leftover part files both end in .png.
                    return fileName.endsWith(".jpg") || fileName.endsWith(".gif") || fileName.endsWith(".png");
                }
            });

            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                {
                    // deleteFile takes a bare name inside the app's files directory, so only
                    // getName() is passed.
                    context.deleteFile(files[i].getName());
                }
            }
        }
        catch (Exception e)
        {
            Logger.l("Error while cleanup old image files");
        }
    }

    private Bitmap downloadImage(Context context, String url)
    {
        Bitmap bm = null;

        try
        {
            URL imageUrl = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            // Both timeouts are in milliseconds, so 10 seconds each.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.connect();


            try
            {
                InputStream is = conn.getInputStream();
                bm = decodeStream(is, url);
                is.close();
            }
            catch (Exception e)
            {
                Logger.l(e);
            }

            // Reached even if reading fails, since the inner catch absorbs that error.
            conn.disconnect();
        }
        catch (Exception e)
        {
            Logger.l(e);
        }

        return bm;
    }

    /**
     * Writes the response into a file of this worker's own, which replaces the cache file only once
     * the whole body is read, and then decodes from the cache file, so the returned bitmap always
     * comes from what was saved. MODE_PRIVATE overwrites any existing file.
     */
    private Bitmap decodeStream(InputStream is, String url)
    {
        // For example, thread id 12 and a URL hash of -5 give part_12_img_-5.png, so two workers
        // that fetch the same URL never write to the same file.
        String partName = "part_" + Thread.currentThread().getId() + "_" + getFileName(url);

        try
        {
            FileOutputStream output = mAppContext.openFileOutput(partName, Context.MODE_PRIVATE);
            boolean whole = false;

            try
            {
                // 1024 << 8 is 262144 bytes, a 256 KiB buffer.
                byte[] buffer = new byte[1024 << 8];
                int readCount = is.read(buffer);

                // read returns -1 at end of stream, which ends the loop.
                while (readCount > 0)
                {
                    output.write(buffer, 0, readCount);
                    readCount = is.read(buffer);
                }
                // Reached only if every read and write succeeded.
                whole = true;
            }
            catch (Exception e)
            {
                Logger.l(e);
            }

            output.close();
            if (whole)
            {
                // If the rename does not succeed, the old cache file stays and the part file is
                // deleted below.
                mAppContext.getFileStreamPath(partName).renameTo(mAppContext.getFileStreamPath(getFileName(url)));
            }
        }
        catch (Exception e)
        {
            Logger.l(e);
        }

        // After a successful rename the part file no longer exists, so this removes only what a
        // failed or partial download left behind.
        mAppContext.deleteFile(partName);
        return loadFromFile(url);
    }

    private static String getFileName(String url)
    {
        // Hash codes can be negative, as in img_-5.png, and URLs with equal hash codes share one
        // cache file; the .png suffix is used whatever the image format.
        return "img_" + url.hashCode() + ".png";
    }
}
