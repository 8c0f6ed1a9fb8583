/*
 * Lets the user pick one Facebook friend and returns that pick as the activity result. On resume,
 * friends come either from a Graph "me/friends" request, when the cached list is more than a week
 * old, or from the JSON string cached in preferences. Both paths end in onLoadFriendsDone, which
 * builds the list adapter and starts a background Parse lookup that marks friends with a matching
 * user as active. onPause cancels both the pending request and the lookup; cancelling only sets
 * flags, which the late callbacks check before touching the UI. Tapping a row sets RESULT_OK with
 * the friend's numeric id and active flag, then closes.
 */
package com.telvazo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.telvazo.App;
import com.telvazo.Logger;
import com.telvazo.R;
import com.telvazo.data.FriendsList;
import com.telvazo.ui.views.MaskedImage;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class FriendPicker extends FacebookLogin {

	/**
	 * Result extras: the picked friend's id as a long and whether that friend was marked active,
	 * as a boolean.
	 */
	public static final String EXTRA_PICKED_FRIEND_ID = "picked_friend_id";
	public static final String EXTRA_PICKED_FRIEND_ACTIVE = "picked_friend_active";

	/**
	 * One week in milliseconds: 7*24*60*60*1000 = 604,800,000, small enough that the int
	 * arithmetic does not overflow before widening to long.
	 */
	private static final long UPDATE_FRIENDS_INTERVAL = 7 * 24 * 60 * 60 * 1000;

	private App mApp;
	/**
	 * Set by loadFriends when a network fetch starts; onPause cancels and clears it.
	 */
	private FriendRequest mFriendRequest;
	private UpdateActiveFriendsThread mUpdateActiveFriendsThread;
	private FriendListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.friend_picker);
		mApp = App.getInstance(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A loaded, non-empty list survives pause and resume; with no adapter, or an empty one,
		// the friends load again on every resume.
		if (mAdapter == null || mAdapter.isEmpty()) {
			loadFriends();
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancelling drops any late response and dismisses the loading dialog.
		if (mFriendRequest != null) {
			mFriendRequest.cancel();
			mFriendRequest = null;
		}

		if(mUpdateActiveFriendsThread != null) {
			mUpdateActiveFriendsThread.cancel();
			mUpdateActiveFriendsThread = null;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only BACK is consumed; other keys return false without calling super.
		boolean handled = false;

		if (KeyEvent.KEYCODE_BACK == keyCode) {
			closeScreen();
			handled = true;
		}

		return handled;
	}

	private void closeScreen() {
		finish();
		// Called right after finish so the closing screen uses these animations instead of the
		// default ones.
		overridePendingTransition(R.anim.nothing, R.anim.push_down);
	}

	private void loadFriends() {

		long lastUpdate = mApp.getPrefLong(App.PREF_LAST_FRIENDS_UPDATE);

		// Example: with the last update eight days ago, the difference exceeds 604,800,000 and a
		// fresh network fetch runs; within a week the cache is used.
		if (System.currentTimeMillis() - lastUpdate > UPDATE_FRIENDS_INTERVAL) {

			mFriendRequest = new FriendRequest();
			// The response arrives in FriendRequest, which posts the parsed list back to the UI
			// thread.
			getAsyncFacebookRunner().request("me/friends", mFriendRequest);
		} else {

			// Raw JSON stored by FriendRequest.onComplete together with the update timestamp.
			String friends = mApp.getPrefString(App.PREF_FRIENDS);
			onLoadFriendsDone(new FriendsList(friends));
		}

	}

	private void onLoadFriendsDone(final FriendsList friends) {

		mAdapter = new FriendListAdapter(this, friends);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					FriendsList.Friend f = (FriendsList.Friend) parent.getItemAtPosition(position);
					// A non-numeric id throws here; the catch logs it and the screen stays open
					// with no result set.
					long friendId = Long.parseLong(f.mId);
					
					Intent data = new Intent();
					data.putExtra(EXTRA_PICKED_FRIEND_ID, friendId);
					data.putExtra(EXTRA_PICKED_FRIEND_ACTIVE, f.mActive);
					setResult(Activity.RESULT_OK, data);
					closeScreen();
				} catch (Exception e) {
					Logger.l(e);
				}
			}
		});
		
		// Only the lookup for the newest list may update the adapter, so an older one is cancelled
		// first.
		if(mUpdateActiveFriendsThread != null) {
			mUpdateActiveFriendsThread.cancel();
			mUpdateActiveFriendsThread = null;
		}
		
		mUpdateActiveFriendsThread = new UpdateActiveFriendsThread(friends);
		mUpdateActiveFriendsThread.start();
	}

	/**
	 * Finds which friends have a Parse user with the same facebookId and flags them active in the
	 * adapter.
	 */
	private class UpdateActiveFriendsThread extends Thread {
		private ArrayList<String> mFriendsIds;
		private ArrayList<String> mActiveFriends;
		/**
		 * Written by cancel() and read inside the posted runnable, both on the UI thread.
		 */
		private boolean mCancelled;

		public UpdateActiveFriendsThread(FriendsList friends) {

			mActiveFriends = new ArrayList<String>();
			mFriendsIds = friends.getFriendsIds();
		}

		public void cancel() {
			mCancelled = true;
		}

		@Override
		public void run() {

			ParseQuery query = ParseQuery.getUserQuery();
			query.whereContainedIn("facebookId", mFriendsIds);
			
			try {
				// Any query error is ignored; the runnable then posts an empty list and no friend
				// changes state.
				List<ParseObject> users = query.find();
				ListIterator<ParseObject> iter = users.listIterator();
				while(iter.hasNext()) {
					ParseObject user = iter.next();
					mActiveFriends.add(user.getString("facebookId"));
				}
			} catch (Exception e) {
			}

			// A cancelled lookup still runs its query to the end. Only the adapter update, made on
			// the UI thread, is skipped.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!mCancelled) {

						Logger.l("found " + mActiveFriends.size() + " active friends");
						mAdapter.updateActive(mActiveFriends);
					}
				}
			});
		}
	}

	private class FriendRequest implements AsyncFacebookRunner.RequestListener {

		private boolean mCancelled;
		private FriendsList mFriends;
		/**
		 * Closing this dialog by the user cancels the request and finishes the picker.
		 */
		private Dialog mDialog;

		public FriendRequest() {
			mDialog = App.showLoadingProgress(FriendPicker.this, R.string.loading);
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Flagged before finish so a response arriving afterwards is dropped.
					mCancelled = true;
					finish();
				}
			});
		}

		public void cancel() {
			mCancelled = true;
			if (mDialog != null) {
				mDialog.dismiss();
			}
		}

		@Override
		public void onComplete(final String response, Object state) {

			if (!mCancelled) {

				mFriends = new FriendsList(response);

				// An empty list is neither cached nor shown, so the timestamp stays old and, with
				// mAdapter still null, the next resume fetches again.
				if (!mFriends.isEmpty()) {
					mApp.setPrefLong(App.PREF_LAST_FRIENDS_UPDATE, System.currentTimeMillis());
					mApp.setPrefString(App.PREF_FRIENDS, response);

					// onLoadFriendsDone touches views, so it is posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onLoadFriendsDone(mFriends);
						}
					});
				}

				// The dialog is dismissed whether or not the list had friends.
				mDialog.dismiss();
			}
		}

		/**
		 * A failed request cancels the loading dialog, which closes the picker as a user's cancel
		 * does. After cancel() the error is dropped like a response.
		 */
		private void onRequestError() {
			if (!mCancelled) {
				mDialog.cancel();
			}
		}

		/**
		 * All four error callbacks funnel into onRequestError.
		 */
		@Override
		public void onIOException(IOException arg0, Object arg1) {
			onRequestError();
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException arg0, Object arg1) {
			onRequestError();
		}

		@Override
		public void onMalformedURLException(MalformedURLException arg0, Object arg1) {
			onRequestError();
		}

		@Override
		public void onFacebookError(FacebookError arg0, Object arg1) {
			onRequestError();
		}
	}

	/**
	 * Row views keep a ViewHolder in their tag so recycled rows skip the findViewById lookups.
	 */
	private class FriendListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private FriendsList mFriends;

		private class ViewHolder {
			TextView name;
			MaskedImage image;
			ImageView active;
		}

		public FriendListAdapter(Context context, FriendsList friends) {
			mInflater = LayoutInflater.from(context);
			mFriends = friends;
		}

		/**
		 * Only sets flags to true, never clears them; ids missing from the list are skipped.
		 */
		public void updateActive(ArrayList<String> activeFriends) {
			
			for(int i=0; i<activeFriends.size(); i++) {
				String friendId = activeFriends.get(i);
				FriendsList.Friend f = mFriends.findFriend(friendId);
				if(f != null) {
					f.mActive = true;
				}
			}
			
			// runOnUiThread runs the action at once when already on the UI thread, as it is when
			// the lookup's runnable calls this method.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {   // update UI
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			// A null list shows as zero rows.
			return mFriends != null ? mFriends.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mFriends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.friend_picker_item, null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.image = (MaskedImage) convertView.findViewById(R.id.image);
				holder.active = (ImageView) convertView.findViewById(R.id.active);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			FriendsList.Friend f = mFriends.get(position);
			holder.name.setText(f.mName);
			// Each row loads the friend's square profile picture from the Graph API by id.
			holder.image.setImageUrl("http://graph.facebook.com/" + f.mId + "/picture?type=square");

			// INVISIBLE keeps the marker's space, so rows keep the same layout with or without it.
			if (f.mActive)
				holder.active.setVisibility(View.VISIBLE);
			else
				holder.active.setVisibility(View.INVISIBLE);

			return convertView;
		}

	}

}
