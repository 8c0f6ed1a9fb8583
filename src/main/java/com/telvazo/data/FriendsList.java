/*
 * Parses a JSON object whose "data" array holds entries with "id" and "name" into Friend objects,
 * then sorts them by name. The getters read that sorted list, and lookups by id scan it from the
 * start. A parse error is logged, keeping the entries read before it.
 */
package com.telvazo.data;

import com.telvazo.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsList {

	public class Friend {
		public boolean mActive;
		public String mId;
		public String mName;
	}
	
	public ArrayList<Friend> mFriends;
	
	public FriendsList(String json) {
		mFriends = parse(json);
		// String.compareTo orders by character code, so uppercase names sort before lowercase
		// ones.
		Collections.sort(mFriends, new Comparator<Friend>() {
			@Override
			public int compare(Friend f1, Friend f2) {
				return f1.mName.compareTo(f2.mName);
			}
		});
	}
	
	public boolean isEmpty(){
		return mFriends.isEmpty();
	}
	
	public int size(){
		return mFriends.size();
	}
	
	public Friend get(int index){
		return mFriends.get(index);
	}
	
	public ArrayList<Friend> getFriends(){
		return mFriends;
	}
	
	/**
	 * Linear scan returning the first match, or null when no entry has that id.
	 */
	public Friend findFriend(String id){
		for (int i = 0; i < mFriends.size(); i++){
			Friend f = mFriends.get(i);
			if (f.mId.equals(id))
				return f;
		}
		return null;
	}
	
	public ArrayList<String> getFriendsIds(){
		ArrayList<String> retVal = new ArrayList<String>();
		for (int i = 0; i < mFriends.size(); i++){
			Friend f = mFriends.get(i);
			retVal.add(f.mId);
		}
		return retVal;
	}
	
	private ArrayList<Friend> parse(String json){
		ArrayList<Friend> retVal = new ArrayList<Friend>();
		try {
			JSONArray friends = (new JSONObject(json)).getJSONArray("data");
			for (int i = 0; i < friends.length(); i++){
				JSONObject friend = friends.getJSONObject(i);
				Friend f = new Friend();
				f.mId = friend.getString("id");
				f.mName = friend.getString("name");
				retVal.add(f);
			}
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}
}
