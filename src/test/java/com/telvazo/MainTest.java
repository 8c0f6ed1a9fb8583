/*
 * Drives Main under Robolectric through its start, its menu, the extras that route it onward, and
 * the server message kept in the message preference. startMain idles 1 s after setup, so the
 * opening animation and delayed work have run before any check. challenge() builds the Challenge
 * that other test classes reuse, with score 700 and id 42.
 */
package com.telvazo;

import static com.telvazo.TestSupport.app;
import static com.telvazo.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.parse.ParsePush;
import com.parse.ParseUser;
import com.telvazo.data.Challenge;
import com.telvazo.ui.ChallengesList;
import com.telvazo.ui.Game;
import com.telvazo.ui.HighScores;
import com.telvazo.ui.Main;
import com.telvazo.ui.PackageSelector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	public static Challenge challenge(String id, long time) {
		Challenge c = new Challenge();
		c.mChallengeId = id;
		c.mName = "Ann Lee";
		c.mCategory = "Pop";
		c.mCategoryId = "Category_Pop";
		c.mFacebookId = 42;
		c.mTime = time;
		c.mScore = 700;
		return c;
	}

	private Main startMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle(1000);
		return main;
	}

	@Test
	public void appStartsIntoMainWithCounterFollowingTheStore() throws Exception {
		// Waits for the first run's copy of the bundled lists, then checks that the category list
		// and a song list are in their text forms and that a backend user exists.
		TestSupport.waitForFirstCache();
		assertTrue(app().getPrefBoolean("first_run"));
		assertTrue(app().getPrefString("categories").startsWith("c01,Category_Pop,Pop,10"));
		assertTrue(app().getPrefString("Category_Pop").startsWith("pop01|Billie Jean|Michael Jackson|"));
		assertNotNull(ParseUser.getCurrentUser());

		Main main = startMain();
		TextView counter = (TextView) main.findViewById(R.id.challenges_counter);
		// With an empty store the counter is hidden rather than showing 0.
		assertEquals(View.INVISIBLE, counter.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.logo).getVisibility());

		// Adding to the store updates the already-open screen's counter without a restart.
		app().getChallenges().add(challenge("a", 1));
		app().getChallenges().add(challenge("b", 2));
		assertEquals(View.VISIBLE, counter.getVisibility());
		assertEquals("2", counter.getText().toString());
	}

	@Test
	public void menuButtonsOpenTheirScreensAfterTheCloseAnimation() {
		app().setPrefInt("last_score", 920);
		Class<?>[] screens = { PackageSelector.class, HighScores.class, ChallengesList.class };
		int[] buttons = { R.id.start, R.id.highscore, R.id.challenges };
		for (int i = 0; i < buttons.length; i++) {
			Main main = startMain();
			main.findViewById(buttons[i]).performClick();
			// Nothing starts on the click itself; the screen opens only after 500 ms of idle lets
			// the close animation end.
			assertNull(shadowOf(main).getNextStartedActivity());
			idle(500);
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// HighScores gets the last_score preference set above, 920, as its score extra.
			if (screens[i] == HighScores.class) {
				assertEquals(920, started.getIntExtra("score", 0));
			}
		}
	}

	@Test
	public void extrasOpenTheChallengeOrTheList() {
		// A challenge extra sends Main straight to Game with that same challenge.
		Intent intent = new Intent(app(), Main.class).putExtra("challenge", challenge("q1", 5));
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Game.class.getName(), started.getComponent().getClassName());
		assertEquals("q1", ((Challenge) started.getParcelableExtra("challenge")).mChallengeId);

		intent = new Intent(app(), Main.class).putExtra("show_challenges", true);
		main = Robolectric.buildActivity(Main.class, intent).setup().get();
		started = shadowOf(main).getNextStartedActivity();
		assertEquals(ChallengesList.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void pushedServerMessageShowsOnceYesOpensTheLinkAndPauseDismissesIt() throws Exception {
		startMain();
		// Sends a push on the notifications channel; once its payload sits in the message
		// preference, the next Main shows it as a dialog titled by t, with yes and no as button
		// labels.
		ParsePush push = new ParsePush();
		push.setChannel("notifications");
		push.setData(new JSONObject("{\"action\":\"com.telvazo.NOTIFICATION\",\"id\":7,\"t\":\"News\","
				+ "\"m\":\"New songs\",\"yes\":\"Open\",\"no\":\"Later\",\"l\":\"http://example.com/new\"}"));
		push.sendInBackground();
		TestSupport.waitFor(() -> app().getPrefString("message") != null);
		Main main = startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("News", shadowOf(dialog).getTitle().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The positive button opens l with ACTION_VIEW and empties the stored message, so it is
		// not shown again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/new", view.getDataString());
		assertEquals("", app().getPrefString("message"));

		// A message with only id, t and m still shows, and pausing the activity dismisses it.
		app().setPrefString("message", "{\"id\":8,\"t\":\"Hello\",\"m\":\"No buttons\"}");
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		idle(1000);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(dialog).getTitle().toString());
		assertTrue(dialog.isShowing());
		controller.pause();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void malformedServerMessageShowsNothing() {
		// Without an id the message is dropped: no dialog appears, and the preference is left
		// empty.
		app().setPrefString("message", "{\"t\":\"no id\"}");
		startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(app().getPrefString("message").length() > 0);
	}
}
