/*
 * Plays Game rounds under Robolectric against a loopback HttpServer that serves audio clips, with
 * each song's playlist address pre-filled in DocCache to point at a chosen clip path. Private
 * state is read and set through reflection (field, level, currentItem, score) to check question
 * order, scoring and the built levels. answer waits for the clip, taps the right or a wrong button
 * and idles past the feedback, and playSignedInRound builds on it for the challenge and invite
 * tests.
 */
package com.telvazo.ui;

import static com.telvazo.TestSupport.app;
import static com.telvazo.TestSupport.idle;
import static com.telvazo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseObject;
import com.sun.net.httpserver.HttpServer;
import com.telvazo.R;
import com.telvazo.TestSupport;
import com.telvazo.api.DocCache;
import com.telvazo.data.Category;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Prefix of every song's playlist address; the song's code field is appended to it.
	 */
	static final String PLAYLIST = "http://www.amazon.com/gp/dmusic/media/sample.m3u/ref=dm_sp_smpl?ie=UTF8&catalogItemType=track&ASIN=";

	private HttpServer mServer;
	private org.robolectric.android.controller.ActivityController<Game> mController;
	private Game mGame;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which clipUrl reads back from the server.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/clip.mp3", exchange -> {
			byte[] clip = new byte[8192];
			exchange.sendResponseHeaders(200, clip.length);
			exchange.getResponseBody().write(clip);
			exchange.close();
		});
		// Sends half of what its length says, then closes.
		mServer.createContext("/cut.mp3", exchange -> {
			exchange.sendResponseHeaders(200, 8192);
			exchange.getResponseBody().write(new byte[4096]);
			exchange.close();
		});
		mServer.start();
		// Gives every media source the same 30 s media info, whatever its URL.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		// Levels are built from the cached Category_Pop list, which exists only after the
		// first-run copy.
		TestSupport.waitForFirstCache();
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/** Points the playlist of every song of the category at one clip URL. */
	static void servePlaylists(String category, String clipUrl) {
		DocCache cache = new DocCache(app());
		// The category preference holds songs split by "~", each in Song's id|name|artist|code
		// form; field 3, the code, completes the playlist key.
		for (String song : app().getPrefString(category).split("~")) {
			cache.insertDoc(PLAYLIST + song.split("\\|")[3], clipUrl);
		}
	}

	String clipUrl(String name) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name;
	}

	/**
	 * Reads a private field declared on the object's own class; getDeclaredField does not search
	 * superclasses, so an inherited field throws NoSuchFieldException.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	Game startGame(Intent intent) {
		mController = Robolectric.buildActivity(Game.class, intent).setup();
		mGame = mController.get();
		return mGame;
	}

	static Intent popGame() throws Exception {
		return new Intent(app(), Game.class).putExtra("category", new Category("c01,Category_Pop,Pop,10,0,0"));
	}

	Object level() throws Exception {
		return field(mGame, "mCurrLevel");
	}

	Object currentItem() throws Exception {
		Object level = level();
		List<?> items = field(level, "mItems");
		// mCurrQuestion indexes the level's mItems, giving the question on screen.
		return items.get((Integer) field(level, "mCurrQuestion"));
	}

	/** Waits until the current question's clip plays, the only time answers count. */
	void waitForClip() throws Exception {
		waitFor(() -> mGame.findViewById(R.id.player_button_layer).getVisibility() == View.VISIBLE
				&& (Long) field(mGame, "mStartQuestionTime") != 0);
	}

	Button answer(int index) {
		int[] ids = { R.id.answer_1, R.id.answer_2, R.id.answer_3, R.id.answer_4 };
		return (Button) mGame.findViewById(ids[index]);
	}

	/** Answers the current question right or wrong as soon as its clip plays. */
	void answer(boolean right) throws Exception {
		waitForClip();
		int correct = field(currentItem(), "mCurrAnswer");
		// A wrong tap picks the next button round: correct 3 gives 0, so it is never the right
		// one.
		answer(right ? correct : (correct + 1) % 4).performClick();
		if (!right) {
			// After a wrong tap the right answer is drawn black and the wrong marker shows.
			assertEquals(Color.BLACK, answer(correct).getCurrentTextColor());
			assertEquals(View.VISIBLE, mGame.findViewById(R.id.wrong).getVisibility());
		}
		// 2.1 s of idle covers the answer feedback, so the next question has begun when this
		// returns.
		idle(2100);
	}

	String finishText(int id) {
		return ((TextView) mGame.findViewById(R.id.finish_dialog).findViewById(id)).getText().toString();
	}

	@Test
	public void roundPlaysTheClipsCountsAnswersScoresAndGoesOnToTheNextLevel() throws Exception {
		servePlaylists("Category_Pop", clipUrl("clip.mp3"));
		startGame(popGame());
		idle(4000);
		for (int q = 0; q < 10; q++) {
			assertEquals(q, (int) (Integer) field(level(), "mCurrQuestion"));
			// Questions 0 to 6 are answered right and 7 to 9 wrong, giving 7 right and 3 wrong.
			answer(q < 7);
		}
		idle(1000);
		assertEquals(View.VISIBLE, mGame.findViewById(R.id.finish_dialog).getVisibility());
		assertEquals("7", finishText(R.id.correct));
		assertEquals("3", finishText(R.id.wrong));
		// Answers land as soon as each clip starts, so the average is 0 s and each right answer
		// earns the full bonus.
		assertEquals("0sec", finishText(R.id.avg));
		// 40 per right answer, -20 per wrong one, and a speed bonus of (15 - 0) x 10 per right one
		assertEquals("1270", finishText(R.id.total));
		assertEquals(1270, app().getHighScore());

		// Next starts the following level, whose question index begins again at 0.
		mGame.findViewById(R.id.next).performClick();
		idle(5000);
		assertEquals(0, (int) (Integer) field(level(), "mCurrQuestion"));
		answer(true);
		assertEquals(1, (int) (Integer) field(level(), "mCurrQuestion"));
	}

	@Test
	public void aRoundLeftForAnotherAppPlaysOnWhenTheUserReturns() throws Exception {
		servePlaylists("Category_Pop", clipUrl("clip.mp3"));
		startGame(popGame());
		idle(4000);
		waitForClip();
		// Leaving for another app runs pause and stop; restart and resume bring the round back,
		// and answering must still move it from question 0 to 1.
		mController.pause().stop();
		idle(100);
		mController.restart().resume();
		answer(true);
		waitForClip();
		assertEquals(1, (int) (Integer) field(level(), "mCurrQuestion"));
	}

	/** Sets a finished level's counts and answer time, then fills the finish dialog. */
	String score(int correct, int errors, long accumMillis) throws Exception {
		// Writes the two counts into Game's private fields by name, then the accumulated answer
		// time, and calls updateFinishDialog so the total is computed as at the end of a level.
		for (String[] f : new String[][] { { "mCorrectAnswers", "" + correct }, { "mErrorCount", "" + errors } }) {
			Field field = Game.class.getDeclaredField(f[0]);
			field.setAccessible(true);
			field.setInt(mGame, Integer.parseInt(f[1]));
		}
		Field accum = Game.class.getDeclaredField("mAccumAnswerTime");
		accum.setAccessible(true);
		accum.setLong(mGame, accumMillis);
		java.lang.reflect.Method update = Game.class.getDeclaredMethod("updateFinishDialog");
		update.setAccessible(true);
		update.invoke(mGame);
		return finishText(R.id.total);
	}

	@Test
	public void speedBonusHasAFloorOfOneAndTheScoreNeverGoesBelowZero() throws Exception {
		servePlaylists("Category_Pop", clipUrl("clip.mp3"));
		startGame(popGame());
		idle(4000);
		// A 30 s average floors the bonus at 1: 10 right give 400 + 100.
		assertEquals("500", score(10, 0, 300000));
		// No right and ten wrong: -200 is shown as 0.
		assertEquals("0", score(0, 0, 0));
	}

	@Test
	public void songsLoadFromTheBackendIntoLevelsOfTenWithFourAnswersHoldingTheRightOne() throws Exception {
		String[] artists = { "Ann", "Bob", "Cid", "Dee", "Eve", "Fay", "Gus" };
		// Seven artists across 25 songs leave every artist question at least three other artists
		// to offer as wrong choices.
		for (int i = 0; i < 25; i++) {
			ParseObject song = new ParseObject("Category_Test");
			song.put("songName", "Song " + i);
			song.put("artist", artists[i % artists.length]);
			song.put("link", "T" + i);
			song.save();
		}
		startGame(new Intent(app(), Game.class).putExtra("category", new Category("c99,Category_Test,Test,25,0,0")));
		waitFor(() -> field(mGame, "mLevels") != null);
		// The backend's 25 rows are saved to the category preference as 25 "~"-separated songs.
		assertEquals(25, app().getPrefString("Category_Test").split("~").length);

		List<?> levels = field(mGame, "mLevels");
		// 25 songs make levels of 10, 10 and 5, numbered from 1.
		assertEquals(3, levels.size());
		Set<Object> seen = new HashSet<Object>();
		for (int l = 0; l < levels.size(); l++) {
			assertEquals(l + 1, (int) (Integer) field(levels.get(l), "mNumber"));
			List<?> items = field(levels.get(l), "mItems");
			assertEquals(l < 2 ? 10 : 5, items.size());
			for (Object item : items) {
				// No question object appears twice across the levels.
				assertTrue(seen.add(item));
				String[] answers = field(item, "mAnswers");
				int type = field(item, "mQuestionType");
				String right = field(item, type == Game.PackageItem.QUESTION_ARTIST ? "mArtistName" : "mSongName");
				// Each question has four distinct answers, and the one at mCurrAnswer is the
				// artist or song name its type asks for.
				assertEquals(4, new HashSet<String>(java.util.Arrays.asList(answers)).size());
				assertEquals(right, answers[(Integer) field(item, "mCurrAnswer")]);
			}
		}
	}

	@Test
	public void aCategoryOfOneArtistStillGivesEveryQuestionItsRightAnswer() throws Exception {
		// Only builds the activity; parsePackage and buildLevels are then called directly on ten
		// songs that all share one artist.
		startGame(popGame());
		java.util.ArrayList<com.telvazo.data.Song> songs = new java.util.ArrayList<com.telvazo.data.Song>();
		for (int i = 0; i < 10; i++) {
			songs.add(new com.telvazo.data.Song("s" + i, "Song " + i, "Ann", "S" + i));
		}
		java.lang.reflect.Method parse = Game.class.getDeclaredMethod("parsePackage", java.util.ArrayList.class);
		java.lang.reflect.Method build = Game.class.getDeclaredMethod("buildLevels", java.util.ArrayList.class);
		parse.setAccessible(true);
		build.setAccessible(true);
		Object packageItems = parse.invoke(mGame, songs);
		// Built on a worker, so that a build that never ends fails the test instead of hanging it.
		java.util.concurrent.FutureTask<Object> levels = new java.util.concurrent.FutureTask<Object>(
				() -> build.invoke(mGame, packageItems));
		Thread worker = new Thread(levels);
		worker.setDaemon(true);
		worker.start();
		// Waits at most 10 s for the first level; a timeout throws instead of passing.
		List<?> items = field(((List<?>) levels.get(10, java.util.concurrent.TimeUnit.SECONDS)).get(0), "mItems");
		assertEquals(10, items.size());
		for (Object item : items) {
			String[] answers = field(item, "mAnswers");
			boolean artist = (Integer) field(item, "mQuestionType") == Game.PackageItem.QUESTION_ARTIST;
			assertEquals(field(item, artist ? "mArtistName" : "mSongName"), answers[(Integer) field(item, "mCurrAnswer")]);
			Set<String> given = new HashSet<String>(java.util.Arrays.asList(answers));
			// Unfilled choices are null and dropped: an artist question can offer only the one
			// artist, while a song question offers four different names.
			given.remove(null);
			assertEquals(artist ? 1 : 4, given.size());
		}
	}

	@Test
	public void clipThatCannotBeHadIsSkippedAndNotCounted() throws Exception {
		// missing.mp3 has no handler on the server, so every clip request fails.
		servePlaylists("Category_Pop", clipUrl("missing.mp3"));
		startGame(popGame());
		idle(4000);
		// By question 9 all ten failures are in mErrorCount, yet the finish dialog reports 0
		// right, 0 wrong and a total of 0.
		waitFor(() -> (Integer) field(level(), "mCurrQuestion") == 9 && (Integer) field(mGame, "mErrorCount") == 10);
		idle(1500);
		assertEquals(View.VISIBLE, mGame.findViewById(R.id.finish_dialog).getVisibility());
		assertEquals("0", finishText(R.id.correct));
		assertEquals("0", finishText(R.id.wrong));
		assertEquals("0", finishText(R.id.total));
	}

	@Test
	public void clipCutShortIsSkippedAsAnError() throws Exception {
		// cut.mp3 stops halfway through its declared length, so the first clip fails and the game
		// reaches question 1 with one error.
		servePlaylists("Category_Pop", clipUrl("cut.mp3"));
		startGame(popGame());
		idle(4000);
		waitFor(() -> (Integer) field(level(), "mCurrQuestion") == 1);
		assertEquals(1, (int) (Integer) field(mGame, "mErrorCount"));
	}

	@Test
	public void offlineAFailedClipShowsTheAlertAndItsOkMovesOnOneQuestion() throws Exception {
		// With no active network a failed clip raises an alert and the game waits on it; after 1 s
		// it is still on question 0.
		TestSupport.offline();
		servePlaylists("Category_Pop", clipUrl("missing.mp3"));
		startGame(popGame());
		idle(4000);
		waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
		android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		idle(1000);
		assertEquals(0, (int) (Integer) field(level(), "mCurrQuestion"));
		// OK moves to question 1; the check waits until a newer alert replaces this one, and by
		// then two errors are counted.
		alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != alert);
		idle(1000);
		assertEquals(1, (int) (Integer) field(level(), "mCurrQuestion"));
		assertEquals(2, (int) (Integer) field(mGame, "mErrorCount"));
	}

	@Test
	public void cancellingOrAFailedSongListLoadFallsBackToTheCache() throws Exception {
		// A last update of 0 sends the game to the backend for the Pop list instead of straight to
		// the cache.
		app().setPrefLong("Category_Pop_last_update", 0);
		Field store = Parse.class.getDeclaredField("sClasses");
		store.setAccessible(true);
		// Holds the lock of Parse's sClasses while starting the game and cancelling its loading
		// dialog, so a query that needs that lock cannot finish first; the game then plays one
		// level of the 10 cached songs.
		synchronized (store.get(null)) {
			startGame(popGame());
			ShadowDialog.getLatestDialog().cancel();
			idle(100);
		}
		List<?> levels = field(mGame, "mLevels");
		assertEquals(1, levels.size());
		assertEquals(10, ((List<?>) field(levels.get(0), "mItems")).size());

		// Offline the query fails: the cached list is played and kept as it was.
		String cached = app().getPrefString("Category_Pop");
		TestSupport.offline();
		startGame(popGame());
		waitFor(() -> field(mGame, "mLevels") != null);
		assertEquals(10, ((List<?>) field(((List<?>) field(mGame, "mLevels")).get(0), "mItems")).size());
		assertEquals(cached, app().getPrefString("Category_Pop"));
		// The last-update time stays at 0 as well.
		assertEquals(0, app().getPrefLong("Category_Pop_last_update"));
	}

	@Test
	public void playlistCallsRetryABodyCutShortAndInflateACompressedOne() throws Exception {
		java.util.concurrent.atomic.AtomicInteger calls = new java.util.concurrent.atomic.AtomicInteger();
		// The first request gets half of the declared body before the connection closes, the
		// second gets all of it; the clip URL after exactly two calls shows the cut body was
		// retried.
		mServer.createContext("/playlist", exchange -> {
			byte[] body = clipUrl("clip.mp3").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body, 0, calls.incrementAndGet() == 1 ? body.length / 2 : body.length);
			exchange.close();
		});
		com.telvazo.api.GetSong getSong = new com.telvazo.api.GetSong(clipUrl("playlist"));
		getSong.call();
		assertEquals(clipUrl("clip.mp3"), getSong.getDownloadURL());
		assertEquals(2, calls.get());

		// Serves a gzip body marked with Content-Encoding gzip; call must return the inflated
		// text.
		mServer.createContext("/form", exchange -> {
			java.io.ByteArrayOutputStream gzipped = new java.io.ByteArrayOutputStream();
			java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(gzipped);
			out.write("sent compressed".getBytes());
			out.close();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			exchange.sendResponseHeaders(200, gzipped.size());
			exchange.getResponseBody().write(gzipped.toByteArray());
			exchange.close();
		});
		// A minimal APIMethod that POSTs to /form and accepts any document, so call returns the
		// body text.
		com.telvazo.api.APIMethod post = new com.telvazo.api.APIMethod() {
			@Override
			protected String getURL() {
				return clipUrl("form");
			}

			@Override
			protected boolean parseDoc(String doc) {
				return true;
			}

			@Override
			protected String getMethod() {
				return "POST";
			}
		};
		assertEquals("sent compressed", post.call());
	}

	/** Signs in as 42, subscribed to its own challenge channel, and plays a Pop round all right. */
	void playSignedInRound(Intent intent) throws Exception {
		app().setPrefString("fb_id", "42");
		app().setPrefString("fb_name", "Ann Lee");
		// Subscribes to challenges_42, so a challenge sent to id 42, the player itself, comes back
		// as a push.
		com.parse.PushService.subscribe(app(), "challenges_42", Main.class);
		servePlaylists("Category_Pop", clipUrl("clip.mp3"));
		startGame(intent);
		idle(4000);
		for (int q = 0; q < 10; q++) {
			// Ten right answers at 0 s give 10 x 40 plus 10 x 150 bonus, 1900, the score the sent
			// challenge carries.
			answer(true);
		}
		idle(1000);
	}

	@Test
	public void challengeSentToAPlayingFriendIsSavedPushedAndReceived() throws Exception {
		playSignedInRound(popGame());
		mGame.findViewById(R.id.send_challenge).performClick();
		Intent picker = shadowOf(mGame).getNextStartedActivityForResult().intent;
		assertEquals(FriendPicker.class.getName(), picker.getComponent().getClassName());
		// Picking id 42 as an active player sends the challenge and closes the game.
		shadowOf(mGame).receiveResult(picker, android.app.Activity.RESULT_OK,
				new Intent().putExtra("picked_friend_id", 42L).putExtra("picked_friend_active", true));
		assertTrue(mGame.isFinishing());

		// The push comes back on the subscribed channel and lands in the store with the sender's
		// name, id, category and score.
		waitFor(() -> app().getChallenges().getCount() == 1);
		com.telvazo.data.Challenge c = app().getChallenges().getAll().get(0);
		assertEquals("Ann Lee", c.mName);
		assertEquals(42, c.mFacebookId);
		assertEquals("Pop", c.mCategory);
		assertEquals("Category_Pop", c.mCategoryId);
		assertEquals(1900, c.mScore);
		com.parse.ParseQuery query = new com.parse.ParseQuery("Challenges");
		query.whereEqualTo("objectId", c.mChallengeId);
		// The saved Challenges row holds the round's ten questions, each with its playlist
		// address, four answers and the right index.
		org.json.JSONArray data = query.find().get(0).getJSONArray("data");
		assertEquals(10, data.length());
		org.json.JSONObject question = data.getJSONObject(0);
		assertTrue(question.getString("url").startsWith(PLAYLIST));
		assertEquals(4, question.getJSONArray("a").length());
		assertTrue(question.getInt("a_index") < 4);
	}

	@Test
	public void signedOutPlayerSignsInThenInvitesAFriendWhoDoesNotPlay() throws Exception {
		com.facebook.android.AsyncFacebookRunner.POSTS.clear();
		com.facebook.android.AsyncFacebookRunner.GRAPH.put("me", "{\"id\":\"42\",\"first_name\":\"Ann\"}");
		playSignedInRound(popGame());
		// An empty fb_id counts as signed out, so the click first signs in through the graph's me
		// entry, id 42, before the picker opens.
		app().setPrefString("fb_id", "");
		mGame.findViewById(R.id.send_challenge).performClick();
		waitFor(() -> shadowOf(mGame).peekNextStartedActivityForResult() != null);
		assertEquals("42", app().getFacebookId());
		Intent picker = shadowOf(mGame).getNextStartedActivityForResult().intent;
		assertEquals(FriendPicker.class.getName(), picker.getComponent().getClassName());
		shadowOf(mGame).receiveResult(picker, android.app.Activity.RESULT_OK,
				new Intent().putExtra("picked_friend_id", 77L).putExtra("picked_friend_active", false));
		waitFor(() -> com.facebook.android.AsyncFacebookRunner.POSTS.containsKey("77/feed"));
		assertTrue(com.facebook.android.AsyncFacebookRunner.POSTS.get("77/feed").getString("message").endsWith("Pop"));
	}

	@Test
	public void gameForAChosenFriendOffersOnlySendChallenge() throws Exception {
		// With challenge_friend_id set, the finish dialog hides its usual buttons, and its send
		// button challenges that friend directly.
		playSignedInRound(popGame().putExtra("challenge_friend_id", 42L));
		View dialog = mGame.findViewById(R.id.finish_dialog);
		assertEquals(View.GONE, dialog.findViewById(R.id.buttons).getVisibility());
		dialog.findViewById(R.id.send_challenge_button).performClick();
		waitFor(() -> app().getChallenges().getCount() == 1);
		assertTrue(mGame.isFinishing());
	}

	@Test
	public void challengeGamePlaysTheSavedLevelAndShowsTheChallenger() throws Exception {
		org.json.JSONArray data = new org.json.JSONArray();
		// Builds ten song-name questions from the cached Pop list, with the right name always at
		// index 2 among A, B and D.
		for (String song : app().getPrefString("Category_Pop").split("~")) {
			String[] f = song.split("\\|");
			data.put(new org.json.JSONObject().put("type", Game.PackageItem.QUESTION_SONG).put("url", PLAYLIST + f[3])
					.put("a_index", 2).put("a", new org.json.JSONArray().put("A").put("B").put(f[1]).put("D")));
		}
		ParseObject saved = new ParseObject("Challenges");
		saved.put("data", data);
		saved.save();
		com.telvazo.data.Challenge c = com.telvazo.MainTest.challenge(saved.getObjectId(), 5);
		app().getChallenges().add(c);
		servePlaylists("Category_Pop", clipUrl("clip.mp3"));
		startGame(new Intent(app(), Game.class).putExtra("challenge", c));
		// Starting the game takes the challenge out of the store.
		assertEquals(0, app().getChallenges().getCount());
		idle(4000);
		for (int q = 0; q < 10; q++) {
			waitForClip();
			assertEquals(answer(2).getText().toString(), ((String[]) field(currentItem(), "mAnswers"))[2]);
			// Even questions are answered with index 2, the right one, and odd ones with 0, giving
			// 5 right and 5 wrong.
			answer(q % 2 == 0 ? 2 : 0).performClick();
			idle(2100);
		}
		idle(1000);
		View dialog = mGame.findViewById(R.id.finish_challenge_dialog);
		assertEquals(View.VISIBLE, dialog.getVisibility());
		assertEquals("Ann Lee", ((TextView) dialog.findViewById(R.id.friend_name)).getText().toString());
		// 700 is the challenger's score from MainTest.challenge.
		assertEquals("700", ((TextView) dialog.findViewById(R.id.friend_score)).getText().toString());
		assertEquals("5", ((TextView) dialog.findViewById(R.id.correct)).getText().toString());
		assertEquals("5", ((TextView) dialog.findViewById(R.id.wrong)).getText().toString());

		dialog.findViewById(R.id.start_new_challenge).performClick();
		Intent selector = shadowOf(mGame).getNextStartedActivity();
		assertEquals(PackageSelector.class.getName(), selector.getComponent().getClassName());
		// Starting a new challenge opens PackageSelector with the challenger's id 42 as a long
		// extra.
		assertEquals(42L, selector.getLongExtra("challenge", -1));
	}

	@Test
	public void missingChallengeShowsTheErrorDialog() throws Exception {
		// "gone" matches no saved Challenges row, so loading fails, and OK on the error dialog
		// finishes the game.
		startGame(new Intent(app(), Game.class).putExtra("challenge", com.telvazo.MainTest.challenge("gone", 5)));
		waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
		android.app.AlertDialog error = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Could not load challenge", shadowOf(error).getMessage().toString());
		error.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(mGame.isFinishing());
	}
}
