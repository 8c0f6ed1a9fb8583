/*
 * Shows a full-screen ad image read from the app's private storage, then hands off to the Game
 * activity. onCreate loads the image and goes straight to the game if that fails; otherwise it
 * wires the close button and schedules a four-second timeout. Tapping the image opens the ad link
 * in a viewer, or the game when no link is set. The close button and the timeout both go to the
 * game, and each path is tracked as a page view. onPause sets mClosed so the pending timeout skips
 * the game launch, and it frees the bitmap.
 */
package com.telvazo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.telvazo.Logger;
import com.telvazo.R;

import java.io.FileInputStream;

public class AdActivity extends BaseActivity {
    public static final String IMAGE_FILENAME = "ad.jpg";
    public static final String EXTRA_AD_LINK = "ad_link";
    private Handler mHandler;
    /**
     * Set when the activity pauses; the delayed timeout checks it so it won't start the game after
     * the user has already left.
     */
    private boolean mClosed;
    private String mLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity);
        mHandler = new Handler();
        // May be null or empty; the image click then falls back to the game instead of opening a
        // viewer.
        mLink = getIntent().getStringExtra(EXTRA_AD_LINK);
        if (initImage(IMAGE_FILENAME)){
            initCloseButton();
            // Move on to the game automatically if the ad is left alone
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (!mClosed){
                        trackPage("/ad/timeout");
                        continueToGame();
                    }
                }
            }, 4000L);
        }else {
            continueToGame();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        mClosed = true;
        mHandler.removeCallbacks(null);
        cleanupImage();
    }

    /**
     * Returns true only when a bitmap was decoded; the click listener is attached either way.
     */
    private boolean initImage(String fileName){
        boolean retval = false;
        ImageView image = (ImageView) findViewById(R.id.image);
        try {
            FileInputStream input = openFileInput(IMAGE_FILENAME);
            if (input != null){
                Bitmap bm = BitmapFactory.decodeStream(input);
                if (bm != null){
                    // The tracker exists only from onStart, so the page view runs after it.
                    mHandler.post(new Runnable() {
                        public void run() {
                            trackPage("/ad/show");
                        }
                    });
                    image.setImageBitmap(bm);
                    retval = true;
                }
                input.close();
            }
        } catch (Exception e) {
            Logger.l(e);
        }

        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                trackPage("/ad/click");
                if (!TextUtils.isEmpty(mLink)){
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(android.net.Uri.parse(mLink));
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.l(e);
                    }
                    // Finishes without starting the game, even when no viewer could be launched.
                    finish();
                }else {
                    continueToGame();
                }
            }
        });

        return retval;
    }

    private void cleanupImage(){
        ImageView image = (ImageView) findViewById(R.id.image);
        Drawable drawable = image.getDrawable();
        if (drawable != null){
            // Assumes the drawable is a BitmapDrawable, as set by setImageBitmap in initImage.
            BitmapDrawable bd = (BitmapDrawable)drawable;
            Bitmap bm = bd.getBitmap();
            if (bm != null){
                // Recycling frees the pixel memory at once, so the view is then cleared and never
                // draws a recycled bitmap.
                bm.recycle();
                bd.setCallback(null);
            }
            image.setImageBitmap(null);
        }
    }

    private void initCloseButton(){
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                trackPage("/ad/close");
                continueToGame();
            }
        });
    }

    private void continueToGame(){
        Intent intent = new Intent(this, Game.class);
        // Copies every extra of the launching intent, the ad link included, on to the game.
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
