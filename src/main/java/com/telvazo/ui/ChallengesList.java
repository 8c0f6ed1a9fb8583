/*
 * Lists pending challenges from the shared Challenges store and lets the user accept one into a
 * game or clear them all. initUI chooses one of three exclusive states from the stored Facebook id
 * and the store count: a connect prompt, an empty view, or the list. It runs on resume, after
 * Facebook login completes, after a clear, and whenever the store reports an added or removed
 * challenge. The store reports to this activity only between onResume and onPause. The inner
 * adapter holds its own snapshot from getAll and sees changes only through refresh.
 */
package com.telvazo.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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
import com.telvazo.Challenges;
import com.telvazo.R;
import com.telvazo.data.Challenge;
import com.telvazo.ui.views.MaskedImage;

import java.util.ArrayList;

public class ChallengesList extends FacebookLogin implements Challenges.ChallengesListener {
	
	/**
	 * Shared store from App; every read and change of challenges on this screen goes through it.
	 */
	private Challenges mChallengesDB;
	
	/**
	 * Created the first time there are rows to show, then kept and refreshed so the ListView keeps
	 * the same adapter.
	 */
	private ChallengesAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.challenges_list);
		
		mChallengesDB = App.getInstance(this).getChallenges();
	    
	    Button backButton = (Button) findViewById(R.id.back);
	    App.setButtonStates(backButton, R.drawable.back_button, R.drawable.back_button_pressed);
	    backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
	    
	    Button clearButton = (Button) findViewById(R.id.clear);
	    App.setButtonStates(clearButton, R.drawable.clear_button, R.drawable.clear_button_pressed);
	    clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClear();
			}
		});
	    
	    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    // Opening the list removes any shown notification with id 0.
	    notificationManager.cancel(0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Store changes that arrive while paused are not applied to the views; the initUI call
		// right after catches up on them.
		mChallengesDB.setListener(this);
		
		initUI();		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stops store updates from calling initUI while the screen is paused.
		mChallengesDB.setListener(null);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled, using the same fade-out exit as the back button; other
        // keys report unhandled.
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
		
		// After login the connect prompt is replaced by the list or the empty view.
		initUI();
	}
	
	@Override
	public void onNewChallenge(Challenge c, int count) {
		initUI();
	}
	
	@Override
	public void onRemoveChallange(Challenge c, int count) {
		initUI();
	}
	
	private void initUI() {
		ListView list = (ListView) findViewById(R.id.list);
		View notRegistered = findViewById(R.id.not_registered);
		View empty = findViewById(R.id.empty);
		{
			// An empty or null stored Facebook id means the user has not connected yet.
			String fbId = getApp().getPrefString(App.PREF_FB_ID);
			if (TextUtils.isEmpty(fbId) == false) {
				notRegistered.setVisibility(View.GONE);
				
				// With count 0 the list is hidden and the empty view shown; with, say, 3 the list
				// is shown and the adapter is created or refreshed.
				int count = mChallengesDB.getCount();
				if (count == 0) {
					list.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				} else {
					list.setVisibility(View.VISIBLE);
					empty.setVisibility(View.GONE);
					
					if (mAdapter == null) {
						mAdapter = new ChallengesAdapter(this);
						list.setAdapter(mAdapter);
					} else {
						// refresh reloads the snapshot; without it the adapter would keep the rows
						// it read when it was created.
						mAdapter.refresh();
					}
				}
			} else {
				notRegistered.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
				empty.setVisibility(View.GONE);
				
				// setOnClickListener replaces any earlier listener, so setting it on every initUI
				// call leaves just one.
				View connect = notRegistered.findViewById(R.id.connect);
				App.setButtonStates(connect, R.drawable.answer_button, R.drawable.answer_button_pressed);
				connect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// authorize comes from FacebookLogin; on success that flow ends in
						// onLoginDone, which calls initUI here.
						authorize();
					}
				});
			}
		}
	}
	
	private void onBack() {
		finish();
		
		// Must follow finish so the exit fades instead of using the default animation.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private void onClear() {
		trackPage("clear_challenges");
		
		mChallengesDB.clear();
		initUI();
	}
	
	private void onChallengeAccepeted(Challenge c) {
		Intent intent = new Intent(this, Game.class);
		// Passing the Challenge as an extra requires it to be Parcelable or Serializable for
		// putExtra to accept it.
		intent.putExtra(Game.EXTRA_CHALLENGE, c);		
		startActivity(intent);
		
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private void onChallengeDeclined(Challenge c) {
		mChallengesDB.remove(c);
		
		initUI();
	}
	
	private class ChallengesAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private ArrayList<Challenge> mChallenges;

		public ChallengesAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			// Reads the store once on construction; getCount treats a null list as empty.
			mChallenges = mChallengesDB.getAll();
		}
		
		public void refresh() {
			mChallenges = mChallengesDB.getAll();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mChallenges != null ? mChallenges.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mChallenges.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift when rows are removed and are not stable across
			// refresh.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated and wired only when no recycled view is offered; recycled rows
			// reuse the holder saved as their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.challenges_list_item, null);
				
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.category = (TextView) convertView.findViewById(R.id.category);
				
				holder.image = (MaskedImage) convertView.findViewById(R.id.image);
				
				holder.accept = (ImageView) convertView.findViewById(R.id.accept);
				App.setButtonStates(holder.accept, R.drawable.approve, R.drawable.approve_pressed);
				// One listener per inflated row; it reads the challenge from the button's tag,
				// which is reset on every bind, so a recycled row accepts the challenge it
				// currently shows.
				holder.accept.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Challenge c = (Challenge) v.getTag();
						onChallengeAccepeted(c);
					}
				});

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Challenge c = mChallenges.get(position);
			holder.name.setText(c.mName);
			// The row's MaskedImage loads the square Graph API profile picture for the
			// challenger's Facebook id.
			holder.image.setImageUrl("http://graph.facebook.com/" + c.mFacebookId + "/picture?type=square");
			holder.category.setText(c.mCategory);
			holder.accept.setTag(c);
			
			return convertView;
		}
		
		/**
		 * Caches row subviews so findViewById runs only when a row is first inflated.
		 */
		private class ViewHolder {
			TextView name;
			TextView category;
			MaskedImage image;
			ImageView accept;
			ImageView decline;
			TextView time;
		}
	}
}
