package com.telvazo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

	@Test
	public void songTextRoundTripKeepsCommasInNames() throws Exception {
		Song song = new Song("s1", "Take Me Home, Country Roads", "John Denver", "B00X1");
		Song back = new Song(song.toString());
		assertEquals("s1", back.getId());
		assertEquals("Take Me Home, Country Roads", back.getName());
		assertEquals("John Denver", back.getArtist());
		assertEquals("B00X1", back.getCode());
	}

	@Test
	public void malformedSongTextThrows() {
		for (String text : new String[] { "", null, "s1|Name|Artist", "s1|Name|Artist|Code|extra" }) {
			try {
				new Song(text);
				fail("accepted: " + text);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void challengeSurvivesAParcel() {
		Challenge c = new Challenge();
		c.mChallengeId = "q1";
		c.mName = "Ann Lee";
		c.mCategory = "Pop";
		c.mCategoryId = "Category_Pop";
		c.mFacebookId = 1234567890123L;
		c.mTime = 99;
		c.mScore = 640;
		Parcel parcel = Parcel.obtain();
		c.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Challenge back = Challenge.CREATOR.createFromParcel(parcel);
		assertEquals("q1", back.mChallengeId);
		assertEquals("Ann Lee", back.mName);
		assertEquals("Pop", back.mCategory);
		assertEquals("Category_Pop", back.mCategoryId);
		assertEquals(1234567890123L, back.mFacebookId);
		assertEquals(99, back.mTime);
		assertEquals(640, back.mScore);
	}
}
