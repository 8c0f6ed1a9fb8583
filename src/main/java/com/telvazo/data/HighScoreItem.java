package com.telvazo.data;

/**
 * Plain holder for one high-score entry: id, image URL, name and score.
 */
public class HighScoreItem {
	
	public String mId;
	public String mImageURL;
	public String mName;
	public int mScore;
}
