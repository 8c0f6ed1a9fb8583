/*
 * Shows a ten-row leaderboard of Parse users that have a facebookId, ordered by score, plus a line
 * for the current user and a share button. The rows are inflated once in onCreate and kept in an
 * array that a plain adapter hands back unchanged; each load only rewrites their name, image and
 * tag. HighScoresLoader runs the query on a background thread and posts its results to
 * onLoadHighScoresDone on the UI thread unless it has been cancelled. Loading runs on each resume
 * until a non-empty result arrives, and again after a Facebook login, which also refreshes the
 * user line; onPause cancels a running loader.
 */
package com.telvazo.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvazo.App;
import com.telvazo.Logger;
import com.telvazo.R;
import com.telvazo.data.HighScoreItem;
import com.telvazo.ui.views.MaskedImage;
import com.telvazo.ui.views.RemoteImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class HighScores extends FacebookLogin {

	public static final String EXTRA_SCORE = "score";
	
	private HighScoresLoader mLoader;
	/**
	 * Ten pre-inflated row views; index i holds rank i + 1.
	 */
	private View[] mItems;
	/**
	 * True only after a non-empty result, which stops onResume from reloading.
	 */
	private boolean mLoadingDone;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.high_scores);

		Button back = (Button) findViewById(R.id.back);
		App.setButtonStates(back, R.drawable.back_button, R.drawable.back_button_pressed);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		
		Button share = (Button) findViewById(R.id.share);
		App.setButtonStates(share, R.drawable.share_button, R.drawable.share_button_pressed);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShare();
			}
		});

		initItems();
		initUserLine();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// An empty or failed load is retried on every resume.
		if(!mLoadingDone) {
			loadHighScores();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if(mLoader != null) {
			mLoader.cancel();
			mLoader = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (KeyEvent.KEYCODE_BACK == keyCode) {
			onBack();
			handled = true;
		}

		return handled;
	}
	
	@Override
	protected void onLoginDone() {
		super.onLoginDone();
		
		updateUserLine();
		loadHighScores();
	}

	private void initUserLine() {
		
		Typeface font = null;
		// If the font fails to load, the error is logged and the default typeface stays.
		try {
			font = Typeface.createFromAsset(getAssets(), "neon.ttf");
		} catch (Exception e) {
			Logger.l(e);
		}
		
		TextView userName = (TextView) findViewById(R.id.user_name);
		if(font != null) {
			userName.setTypeface(font);
		}

		TextView userScore = (TextView) findViewById(R.id.user_score);
		if(font != null) {
			userScore.setTypeface(font);
		}

		updateUserLine();
	}
	
	private void updateUserLine() {
		TextView userName = (TextView) findViewById(R.id.user_name);
		TextView userScore = (TextView) findViewById(R.id.user_score);
		MaskedImage image = (MaskedImage) findViewById(R.id.user_image);
		
		String fbName = getApp().getFacebookName();
		// A non-empty Facebook name is taken to mean the user is logged in.
		if(!TextUtils.isEmpty(fbName)) {
			userName.setText(fbName);
			// Concatenated with "" so setText gets a string; setText(int) would treat the score as
			// a resource id.
			userScore.setText("" + getApp().getHighScore());
			image.setImageUrl("http://graph.facebook.com/" + getApp().getFacebookId() + "/picture?type=square");
		}
		else {
			userName.setText(R.string.your_name_here);
			userScore.setText("" + getApp().getHighScore());
			
			// Without a name, tapping the user line starts Facebook authorization.
			findViewById(R.id.user_line).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					authorize();
				}
			});
		}
	
	}
	
	private void onBack() {
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void initItems() {

		Resources res = getResources();
		String pkgName = getPackageName();
		Typeface font = null;
		
		try {
			font = Typeface.createFromAsset(getAssets(), "neon.ttf");
		} catch (Exception e) {
			Logger.l(e);
		}
		
		LayoutInflater inflater = LayoutInflater.from(this);
		// Ten rows, the same number the loader asks for with setLimit(10).
		mItems = new View[10];
		for (int i = 0; i < mItems.length; i++) {

			mItems[i] = inflater.inflate(R.layout.high_score_button, null);
			ImageView rank = (ImageView) mItems[i].findViewById(R.id.rank);
			// The rank images are looked up by name, rank_1 up to rank_10.
			int rankImgId = res.getIdentifier("rank_" + (i + 1), "drawable", pkgName);
			rank.setImageResource(rankImgId);
			
			TextView text = (TextView) mItems[i].findViewById(R.id.name);
			if(font != null) {
				text.setTypeface(font);
			}
		}

		ListView list = (ListView) findViewById(R.id.list);
		// The list stays hidden until a load finishes.
		list.setVisibility(View.GONE);
		list.setAdapter(new ScoresAdapter(this, mItems));
	}

	private void onShare() {
		
		trackPage("share");
				
		try {

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Guess The Song");
			// The market link is built from this app's own package name.
			shareIntent.putExtra(Intent.EXTRA_TEXT, "You think you're a music savvy? Try to recognize the name of the song or the artist from from hundreds of songs in different categories!\n\nmarket://details?id=" + getPackageName());

			startActivity(Intent.createChooser(shareIntent, "Share"));
		} catch (Exception e) {
			Logger.l(e);
		}
	}	

	/**
	 * Returns the prebuilt views and ignores convertView, so the same ten views are always shown
	 * in order.
	 */
	private class ScoresAdapter extends BaseAdapter {

		private View[] mItems;

		public ScoresAdapter(Context context, View[] items) {
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			return mItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return mItems[position];
		}

	}

	private void loadHighScores() {
		
		// Progress is shown and the list hidden while a load runs.
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		findViewById(R.id.list).setVisibility(View.GONE);
		
		// Only the newest loader may post results, so an older one is cancelled first.
		if(mLoader != null) {
			mLoader.cancel();
			mLoader = null;
		}
		
		mLoader = new HighScoresLoader();
		mLoader.start();
	}
	
	private void onLoadHighScoresDone(ArrayList<HighScoreItem> items) {

		// A query that fails before any user is read gives an empty list, which leaves
		// mLoadingDone false.
		mLoadingDone = !items.isEmpty();
		
		findViewById(R.id.progress).setVisibility(View.GONE);
		findViewById(R.id.list).setVisibility(View.VISIBLE);

		// Every row is cleared first, so fewer results leave blank rows. Example: with 3 results,
		// rows 0 to 2 get names and pictures, and rows 3 to 9 stay empty with a null tag.
		for (int i = 0; i < mItems.length; i++) {
			RemoteImageView image = (RemoteImageView) mItems[i].findViewById(R.id.image);
			image.setImageDrawable(null);

			TextView text = (TextView) mItems[i].findViewById(R.id.name);
			text.setText(R.string.empty);

			HighScoreItem item = null;
			if (i < items.size()) {
				item = items.get(i);
				text.setText(item.mName);
				image.setImageUrl(item.mImageURL);
			}

			mItems[i].setTag(item);
		}
	}

	private class HighScoresLoader extends Thread {

		private ArrayList<HighScoreItem> mItems;
		/**
		 * Written on the UI thread by cancel() and read on the loader thread, so it is volatile.
		 */
		private volatile boolean mCancelled;
		
		public HighScoresLoader() {
			mItems = new ArrayList<HighScoreItem>();
		}
		
		public void cancel() {
			mCancelled = true;
		}
		
		@Override
		public void run() {
			
			try {
				
				ParseQuery query = ParseQuery.getUserQuery();
				// The top ten users by score among those that have a facebookId.
				query.setLimit(10);
				query.whereExists("facebookId");
				query.orderByDescending("score");
				
				List<ParseObject> users = query.find();
				
				// A cancel that comes during the blocking query drops the result without posting
				// anything.
				if(mCancelled) {
					return;
				}
								
				ParseObject o;
				HighScoreItem item;
				ListIterator<ParseObject> iter = users.listIterator();
				while(iter.hasNext()) {
					
					o = iter.next();
					
					item = new HighScoreItem();
					item.mId = o.getString("facebookId");
					item.mImageURL = "http://graph.facebook.com/" + item.mId + "/picture?type=square";
					item.mName = o.getString("name");
					item.mScore = o.getInt("score");
					
					mItems.add(item);
				}			
				
			} catch (Exception e) {
				// After a logged error, any items read before it are still posted.
				Logger.l(e);
			}
			
			if(!mCancelled) {
			
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again because onPause can cancel between posting and this
						// runnable running.
						if(!mCancelled) {
							onLoadHighScoresDone(mItems);
						}
					}
				});
			}
		}
	}
	
}
