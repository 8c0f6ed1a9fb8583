/*
 * Carries one challenge's fields between screens by flattening them into a Parcel and back, so a
 * Challenge can ride in an Intent extra. writeToParcel and the private Parcel constructor must
 * keep one field order, and Android rebuilds instances through CREATOR.
 */
package com.telvazo.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A received challenge, as stored by Challenges and carried by Intent extras.
 */
public class Challenge implements Parcelable {

	/**
	 * Android finds this static CREATOR by name to unparcel the type; newArray serves typed arrays
	 * of it.
	 */
	public static final Parcelable.Creator<Challenge> CREATOR = new Parcelable.Creator<Challenge>() {
		public Challenge createFromParcel(Parcel in) {
			return new Challenge(in);
		}

		public Challenge[] newArray(int size) {
			return new Challenge[size];
		}
	};

	public String mChallengeId;
	public String mName;
	public String mCategory;
	public String mCategoryId;
	public long mFacebookId;
	public long mTime;
	public int mScore;

	public Challenge() {
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match the Parcel constructor.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mChallengeId);
		out.writeString(mName);
		out.writeString(mCategory);
		out.writeString(mCategoryId);
		out.writeLong(mFacebookId);
		out.writeLong(mTime);
		out.writeInt(mScore);
	}

	private Challenge(Parcel in) {
		mChallengeId = in.readString();
		mName = in.readString();
		mCategory = in.readString();
		mCategoryId = in.readString();
		mFacebookId = in.readLong();
		mTime = in.readLong();
		mScore = in.readInt();
	}
}
