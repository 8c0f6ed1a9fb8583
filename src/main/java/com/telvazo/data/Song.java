package com.telvazo.data;

import android.text.TextUtils;

/**
 * Stored as "|"-separated text (id|name|artist|code): toString writes it and the string
 * constructor reads it back. Song names often hold commas, hence not Category's separator.
 */
public class Song {

	private String mId;
	private String mName;
	private String mArtist;
	private String mCode;

	public Song(String id, String name, String artist, String code) {
		mId = id;
		mName = name;
		mArtist = artist;
		mCode = code;
	}

	/**
	 * Expects exactly the four fields in toString order; anything else throws.
	 */
	public Song(String songString) throws Exception {
		if (TextUtils.isEmpty(songString)) {
			throw new Exception("empty song");
		}
		String[] tokens = songString.split("\\|", -1);
		if (tokens.length != 4) {
			throw new Exception("malformed song: " + songString);
		}
		mId = tokens[0];
		mName = tokens[1];
		mArtist = tokens[2];
		mCode = tokens[3];
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getArtist() {
		return mArtist;
	}

	public String getCode() {
		return mCode;
	}

	@Override
	public String toString() {
		return mId + "|" + mName + "|" + mArtist + "|" + mCode;
	}
}
