/*
 * Describes one category by id, name, display name, song count and two timestamps. toString() and
 * the string constructor convert to and from one comma-joined line in the same field order. The
 * Parcel form carries only the first four fields, so the timestamps read back as 0.
 */
package com.telvazo.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Category implements Parcelable {

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>(){
		public Category createFromParcel(Parcel in) {
			return new Category(in);
      	}
      	public Category[] newArray(int size) {
      		return new Category[size];
      	}
	};

	/**
	 * 1000 * 60 * 60 * 24 * 30 = 2,592,000,000 ms, thirty days; the long suffixes are needed
	 * because this exceeds the int maximum of about 2.147 billion.
	 */
	public static final long UPDATE_TIME_INTERVAL = 1000L * 60L * 60L * 24L * 30L; 
	
	private String mId;
	private String mName;
	private String mFriendlyName;
	private int mSongCount;
	private long mLastUpdate;
	private long mCreateTime;
	
	public Category(String id, String name, String friendlyName, int songCount){
		mId = id;
		mName = name;
		mFriendlyName = friendlyName;
		mSongCount = songCount;
	}
	
	/**
	 * Expects six comma-separated fields, such as "7,rock,Rock,12,0,0"; empty input throws, fewer
	 * fields or non-numeric counts and times also throw, and a comma inside a name shifts every
	 * later field.
	 */
	public Category(String catString) throws Exception {
		if (TextUtils.isEmpty(catString)){
			throw new Exception();
		}
		String[] tokens = catString.split(",");
		mId = tokens[0];
		mName = tokens[1];
		mFriendlyName = tokens[2];
		mSongCount = Integer.parseInt(tokens[3]);
		mLastUpdate = Long.parseLong(tokens[4]);
		mCreateTime = Long.parseLong(tokens[5]);
	}
	
	public String getId(){
		return mId;
	}
	
	public String getName(){
		return mName;
	}
	
	public String getFriendlyName(){
		return mFriendlyName;
	}
	
	public int getSongCount(){
		return mSongCount;
	}
	
	public void setLastUpdate(long time){
		mLastUpdate = time;
	}
	
	public void setCreateTime(long time){
		mCreateTime = time;
	}
	
	/**
	 * True only when the last update lies within thirty days; a time of 0 always gives false.
	 */
	public boolean isUpdated(){
		return System.currentTimeMillis() - mLastUpdate < UPDATE_TIME_INTERVAL;
	}
	
	public boolean isNew(){
		return System.currentTimeMillis() - mCreateTime < UPDATE_TIME_INTERVAL;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(mId).append(",").append(mName).append(",");
		sb.append(mFriendlyName).append(",");
		sb.append(mSongCount).append(",");
		sb.append(mLastUpdate).append(",");
		sb.append(mCreateTime);
		return sb.toString();
	}
	
	public int describeContents() {
		return 0;
	}
  	
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mId);
		out.writeString(mName);
		out.writeString(mFriendlyName);
		out.writeInt(mSongCount);
	}
  	
    /**
     * Reads fields in the same order writeToParcel() writes them.
     */
    private Category(Parcel in){
    	mId = in.readString();
    	mName = in.readString();
    	mFriendlyName = in.readString();
    	mSongCount = in.readInt();
    }
}
