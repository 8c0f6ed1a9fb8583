package com.telvazo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.telvazo.App;
import com.telvazo.Logger;
import com.telvazo.R;
import com.telvazo.api.GetSong;
import com.telvazo.data.Category;
import com.telvazo.data.Challenge;
import com.telvazo.data.Song;
import com.telvazo.ui.views.MaskedImage;
import com.telvazo.ui.views.PlayerProgressBar;
import com.telvazo.utils.CancelableThread;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class Game extends FacebookLogin {
	public static final String EXTRA_CATEGORY = "category";
	public static final String EXTRA_CHALLENGE = "challenge";
	/**
	 * Key for the long extra read into mChallengeId; when the intent lacks it the value is -1, and
	 * any value above 0 makes the normal finish dialog show only a send-challenge button aimed at
	 * that id.
	 */
	public static final String EXTRA_CHALLENGE_FRIEND_ID = "challenge_friend_id";

	private Category mCategory;
	private Challenge mChallenge;
	/**
	 * Holds the value of EXTRA_CHALLENGE_FRIEND_ID, or -1. It is only ever tested for being above
	 * 0 and passed as the recipient to sendChallengeTo.
	 */
	private long mChallengeId;

	/**
	 * Questions per level in buildLevels; showNextQuestion has number images for indices 0 to 9,
	 * matching this size.
	 */
	private static final int ITEMS_IN_LEVEL = 10;
	private Handler mHandler;
	/**
	 * Stays null until a category or challenge finishes loading. onResume starts loading whenever
	 * this is still null or empty, so a load cancelled by onPause is started again on the next
	 * resume.
	 */
	private ArrayList<Level> mLevels;
	/**
	 * Level being played; its mCurrQuestion is the question that the player, the downloads and the
	 * answer handlers all refer to.
	 */
	private Level mCurrLevel;
	private Button mPlayPauseButton;
	private View mPlayer;
	private MediaPlayer mMediaPlayer;
	private PlayerProgressBar mPlayerProgressBar;
	private View mGamePlate;
	private ImageView mQuestionNumber;
	private View mQuestion;
	private Button[] mAnswers;
	private View mCorrectView;
	private View mWrongView;
	private View mFinishDialog;
	private View mLoadingDialog;
	/**
	 * Set to the finish dialog's computed total and sent along with any challenge; startLevel
	 * resets it to 0.
	 */
	private int mScore;
	private int mCorrectAnswers;

	private LoadCategoryThread mLoadCategoryThread;
	private LoadChallengeThread mLoadChallengeThread;
	private DownloadThread mDownloadThread;
	private DownloadNextThread mDownloadNextThread;

	/**
	 * Time the current clip started playing, set in the prepared listener. Zero means no answer is
	 * accepted: the answer clicks check it and onAnswered resets it, so each question takes one
	 * answer and none before playback begins.
	 */
	private long mStartQuestionTime;
	/**
	 * Sum of per-question answer times in ms for the current level, averaged in
	 * updateFinishDialog.
	 */
	private long mAccumAnswerTime;
	
	private View mErrorAlert;
	/**
	 * True from onPause until the next onResume; onLoadingError and showErrorAlert read it to
	 * avoid showing dialogs or advancing questions while the activity is hidden.
	 */
	private boolean mActivityStopped;
	private long mActivityStoppedTime;

	/**
	 * Questions in the current level skipped because their clip failed to load; subtracted when
	 * updateFinishDialog counts wrong answers.
	 */
	private int mErrorCount;
	

	private static final int PICK_FRIEND_REQUEST_CODE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.game);
		mHandler = new Handler();

		mCategory = getIntent().getParcelableExtra(EXTRA_CATEGORY);
		// A game needs either a category or a challenge extra; with neither, the activity closes
		// at once.
		if (mCategory == null && !isChallengeGame()) {
			finish();
		} else {
			mChallenge = getIntent().getParcelableExtra(EXTRA_CHALLENGE);
			if (mChallenge != null) {
				// The challenge being played is removed from the challenge list held by App.
				App.getInstance(this).getChallenges().remove(mChallenge);
			}
			mChallengeId = getIntent().getLongExtra(EXTRA_CHALLENGE_FRIEND_ID, -1);
			Logger.l("challenge game = " + mChallengeId);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	
		mActivityStopped = false;
		if (mLevels == null || mLevels.isEmpty()) {
			findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
			// A challenge replays its stored questions; otherwise the category's songs are fetched
			// or read from the cache.
			if (mChallenge != null) {
				mLoadChallengeThread = new LoadChallengeThread(mChallenge);
				mLoadChallengeThread.start();
			} else {
				createLevels();
			}
		}
	}

	/**
	 * onStop released the player and the downloads, so a level in play starts its current
	 * question again.
	 */
	@Override
	public void onRestart() {
		super.onRestart();

		if (mCurrLevel != null && mFinishDialog.getVisibility() != View.VISIBLE) {
			initMediaPlayer();
			startQuestionPlayer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Loading threads are cancelled here, while downloads and the player survive until onStop.
		mActivityStopped = true; 
		mActivityStoppedTime = System.currentTimeMillis();
		
		if (mLoadCategoryThread != null) {
			mLoadCategoryThread.cancel();
			mLoadCategoryThread = null;
		}

		if (mLoadChallengeThread != null) {
			mLoadChallengeThread.cancel();
			mLoadChallengeThread = null;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Downloads feed the player's next data source, so they are stopped together with
		// releasing the player; onRestart recreates both for the current question.
		if (mDownloadThread != null) {
			mDownloadThread.cancel();
			mDownloadThread = null;
		}
		
		if (mDownloadNextThread != null) {
			mDownloadNextThread.cancel();
			mDownloadNextThread = null;
		}
		
		destroyMediaPlayer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mDownloadThread != null) {
			mDownloadThread.cancel();
			mDownloadThread = null;
		}
		
		if (mDownloadNextThread != null) {
			mDownloadNextThread.cancel();
			mDownloadNextThread = null;
		}
		
		destroyMediaPlayer();
		
		// Removes every .mp3 in app storage, which covers all files named by getFileName,
		// including prefetched clips that were never played.
		deleteDownloadedItems();
	}

	/**
	 * Back closes the game with a fade instead of the default transition.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			retVal = true;
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker returns a friend id and whether that friend is active. Active friends receive
		// a challenge built from the current level, others get a feed invite, and either way the
		// game then closes; an id of -1 leaves it open.
		if (RESULT_CANCELED != resultCode) {
			if (PICK_FRIEND_REQUEST_CODE == requestCode) {
				long friendId = data.getLongExtra(FriendPicker.EXTRA_PICKED_FRIEND_ID, -1);
				if (-1 != friendId) {
					boolean isActive = data.getBooleanExtra(FriendPicker.EXTRA_PICKED_FRIEND_ACTIVE, false);
					if (isActive) {
						sendChallengeTo(friendId);
					} else {
						invite(friendId);
					}
					finish();
				}
			}
		}
	}

	@Override
	protected void onLoginDone() {
		// Reached after authorize() from the finish dialog, so a newly logged-in player goes
		// straight on to picking a friend.
		super.onLoginDone();
		showFriendPicker();
	}

	private boolean isChallengeGame() {
		return getIntent().getParcelableExtra(EXTRA_CHALLENGE) != null;
	}
	
	private void createLevels() {
		App app = App.getInstance(this);
		// A category's cache is two preferences keyed by its name: the joined song string and,
		// under name + "_last_update", the time cacheCategory stored it.
		long lastUpdate = app.getPrefLong(mCategory.getName() + "_last_update");
		// The category is refetched when flagged as updated or when the cache is older than 30
		// days.
		if (mCategory.isUpdated() || System.currentTimeMillis() - lastUpdate > Category.UPDATE_TIME_INTERVAL) {
			mLoadCategoryThread = new LoadCategoryThread(mCategory.getName());
			mLoadCategoryThread.start();
		} else {
			String cacheCategory = app.getPrefString(mCategory.getName());
			// An empty or missing cached string forces a fetch even when the cache time is recent.
			if (TextUtils.isEmpty(cacheCategory)) {
				mLoadCategoryThread = new LoadCategoryThread(mCategory.getName());
				mLoadCategoryThread.start();
			} else {
				loadCachedCategory(cacheCategory);
			}
		}
	}

	/**
	 * Parses the '~'-separated cache written by cacheCategory into songs, skipping any token that
	 * Song rejects, and hands them to onLoadCategoryDone. Returns whether any song was read; when
	 * none was, onLoadCategoryDone has already called finish().
	 */
	private boolean loadCachedCategory(String cacheCategory) {
		ArrayList<Song> songs = new ArrayList<Song>();
		String[] tokens = cacheCategory.split("~");
		for (int i = 0; i < tokens.length; ++i) {
			try {
				Song s = new Song(tokens[i]);
				songs.add(s);
			} catch (Exception e) {
				Logger.l(e);
			}
		}
		onLoadCategoryDone(songs);
		return !songs.isEmpty();
	}

	/**
	 * Runs on the UI thread. A null level (row not found, query failure or no data array) shows an
	 * alert whose OK button and cancel both close the activity; otherwise the single challenge
	 * level is played.
	 */
	private void onLoadChallengeDone(Level level) {
		if (level == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Game.this);
			builder.setTitle("Challenge error");
			builder.setMessage("Could not load challenge");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			builder.show();
		} else {
			mLevels = new ArrayList<Game.Level>();
			mLevels.add(level);
			prepareAndStartGame();
		}
	}
	
	/**
	 * Turns songs into questions and levels; an empty song list yields no levels and closes the
	 * activity.
	 */
	private void onLoadCategoryDone(ArrayList<Song> songs) {
		Logger.l("onLoadCategoryDone " + songs.size());
		ArrayList<PackageItem> items = parsePackage(songs);
		mLevels = buildLevels(items);
		if (mLevels != null && !mLevels.isEmpty()) {
			prepareAndStartGame();
		} else {
			finish();
		}
	}

	/**
	 * Order matters here. The views must be found before the dialogs and startLevel use them, and
	 * the player with its progress thread must exist before the first download prepares it. The
	 * finish dialog differs for challenge games.
	 */
	private void prepareAndStartGame() {
		findViewById(R.id.loading_overlay).setVisibility(View.GONE);
		initGameElements();
		initMediaPlayer();
		initLoadingDialog();

		if (isChallengeGame()) {
			initFinishChallengeDialog();
		} else {
			initFinishDialog();
		}
		startLevel(0);
	}

	private void deleteDownloadedItems() {
		String[] filesNames = fileList();
		if (filesNames != null) {
			for (int i = 0; i < filesNames.length; ++i) {
				String fileName = filesNames[i];
				if (fileName.endsWith(".mp3")) {
					deleteFile(fileName);
				}
			}
		}
	}

	/**
	 * Caches the game views and hides the result overlays. The four answer buttons match the four
	 * answer slots that buildLevels fills.
	 */
	private void initGameElements() {
		mPlayer = findViewById(R.id.player);
		mPlayerProgressBar = (PlayerProgressBar)findViewById(R.id.progress);
		mPlayPauseButton = (Button)findViewById(R.id.play_pause);

		mGamePlate = findViewById(R.id.game_plate);

		mQuestionNumber = (ImageView)findViewById(R.id.question_number);
		mQuestion = findViewById(R.id.question);

		mAnswers = new Button[4];
		mAnswers[0] = (Button)findViewById(R.id.answer_1);
		mAnswers[1] = (Button)findViewById(R.id.answer_2);
		mAnswers[2] = (Button)findViewById(R.id.answer_3);
		mAnswers[3] = (Button)findViewById(R.id.answer_4);

		for (int i = 0; i < mAnswers.length; ++i) {
			App.setButtonStates(mAnswers[i], R.drawable.answer_button, R.drawable.answer_button_pressed);
		}

		mCorrectView = findViewById(R.id.correct);
		mCorrectView.setVisibility(View.GONE);
		mWrongView = findViewById(R.id.wrong);
		mWrongView.setVisibility(View.GONE);

		WindowManager wm = getWindow().getWindowManager(); 
		if (800 == wm.getDefaultDisplay().getHeight()) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mGamePlate.getLayoutParams();
			lp.bottomMargin += 55;
			mGamePlate.setLayoutParams(lp);
		}

	}

	private void initLoadingDialog() {
		mLoadingDialog = findViewById(R.id.loading_dialog);
		mLoadingDialog.setVisibility(View.GONE);
	}

	/**
	 * Finish dialog for a challenge game. It shows the challenger's profile picture (fetched by id
	 * from the Graph API picture URL), name and score, and offers to start a new challenge against
	 * that same id through PackageSelector.
	 */
	private void initFinishChallengeDialog() {
		mFinishDialog = findViewById(R.id.finish_challenge_dialog);
		mFinishDialog.setVisibility(View.GONE);
		
		View friend = mFinishDialog.findViewById(R.id.friend);

		MaskedImage image = (MaskedImage)friend.findViewById(R.id.friend_image);
		image.setImageUrl("http://graph.facebook.com/" + mChallenge.mFacebookId + "/picture?type=square");
		
		TextView name = (TextView)friend.findViewById(R.id.friend_name);
		name.setText(mChallenge.mName);
		
		TextView score = (TextView)friend.findViewById(R.id.friend_score);
		score.setText("" + mChallenge.mScore);
		
		Button yes = (Button)mFinishDialog.findViewById(R.id.start_new_challenge);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Game.this, PackageSelector.class);
				intent.putExtra(PackageSelector.EXTRA_CHALLENGE, mChallenge.mFacebookId);
				startActivity(intent);
				finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		// If the font asset fails to load, the button keeps its default typeface.
		try {
			Typeface font = Typeface.createFromAsset(getAssets(), "neon.ttf");
			yes.setTypeface(font);
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * Finish dialog for a normal game. With a friend id already known, only the send button aimed
	 * at it is shown. Otherwise the player can pick a friend, logging in first when no Facebook id
	 * is stored, or go on to the next level.
	 */
	private void initFinishDialog() {
		mFinishDialog = findViewById(R.id.finish_dialog);
		mFinishDialog.setVisibility(View.GONE);

		Typeface font = null;
		try {
			font = Typeface.createFromAsset(getAssets(), "neon.ttf");
		} catch (Exception e) {
			Logger.l(e);
		}

		TextView corret = (TextView)mFinishDialog.findViewById(R.id.correct);
		corret.setTypeface(font);
		TextView wrong = (TextView)mFinishDialog.findViewById(R.id.wrong);
		wrong.setTypeface(font);
		TextView avg = (TextView)mFinishDialog.findViewById(R.id.avg);
		avg.setTypeface(font);
		TextView total = (TextView)mFinishDialog.findViewById(R.id.total);
		total.setTypeface(font);

		if (mChallengeId > 0) {
			mFinishDialog.findViewById(R.id.buttons).setVisibility(View.GONE);
			Button sendChallenge = (Button)mFinishDialog.findViewById(R.id.send_challenge_button);
			sendChallenge.setVisibility(View.VISIBLE);
			sendChallenge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					sendChallengeTo(mChallengeId);
					finish();
				}
			});
		} else {
			mFinishDialog.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
			mFinishDialog.findViewById(R.id.send_challenge_button).setVisibility(View.GONE);
			Button sendChallenge = (Button)mFinishDialog.findViewById(R.id.send_challenge);
			sendChallenge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!TextUtils.isEmpty(getApp().getPrefString(App.PREF_FB_ID))) {
						if (mChallengeId > 0) {
							sendChallengeTo(mChallengeId);
							finish();
						} else {
							showFriendPicker();	
						}
					} else {
						authorize();
					}
				}
			});

			Button next = (Button)mFinishDialog.findViewById(R.id.next);
			next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideFinishDialog();
					// The 600 ms delay gives the dialog's close animation time to play before the
					// next level's get-ready sequence starts.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// level numbers are 1-based, so the number is the index of the following level
							int newLevel = (mCurrLevel.mNumber) % mLevels.size();
							startLevel(newLevel);
						}
					}, 600);
				}
			});
		}
	}
	
	private void showFriendPicker() {
		startActivityForResult(new Intent(Game.this, FriendPicker.class), PICK_FRIEND_REQUEST_CODE);
	}
	
	/**
	 * Posts an invitation with the category name and a store link to the friend's feed through the
	 * async Facebook runner. The listener only logs the outcome, and any exception while building
	 * the request is logged, so the caller never learns whether the post failed.
	 */
	private void invite(long friendId) {
		try {
			Bundle params = new Bundle();
			params.putString("message", "I challenge you to play Guess The Song - " + mCategory.getFriendlyName());
			params.putString("caption", "Guess The Song");
			params.putString("description", "You think you're a music savvy? " +
			"Try to recognize the name of the song or the artist from from hundreds of songs in different categories!");
			params.putString("link", "https://play.google.com/store/apps/details?id=com.telvazo");
	
			getAsyncFacebookRunner().request(friendId + "/feed", params, "POST", new AsyncFacebookRunner.RequestListener() {
				@Override
				public void onComplete(String response, Object state) {
					Logger.l("onComplete");
				}
				
				@Override
				public void onFileNotFoundException(FileNotFoundException exception, Object state) {
					Logger.l("onFileNotFoundException");
				}
				
				@Override
				public void onIOException(IOException exception, Object state) {
					Logger.l("onIOException");
				}
				
				@Override
				public void onMalformedURLException(MalformedURLException exception, Object state) {
					Logger.l("onMalformedURLException");
				}
			
				@Override
				public void onFacebookError(FacebookError e, Object state) {
					Logger.l("onFacebookError");
				}
			}, null);
		} catch (Exception e) {
			Logger.l(e);
		}
	}
	
	/**
	 * Sends the current level as a challenge on a background thread; the toast appears
	 * immediately, before the save or the push has happened.
	 */
	private void sendChallengeTo(long friendId) {
		Logger.l("sendChallengeTo: " + friendId);
		SendChallengeThread thread = new SendChallengeThread(mCurrLevel, friendId);
		thread.start();
		Toast.makeText(getApplicationContext(), "Challenge was sent", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Linear scan that stops at the first pooled item whose artist name equals the given one.
	 */
	private boolean hasArtistInPool(ArrayList<PackageItem> itemsPool, String artist) {
		boolean found = false;
		for (int k = 0; !found && k < itemsPool.size(); ++k) {
			found = itemsPool.get(k).mArtistName.equals(artist);
		}
		return found;
	}

	/**
	 * Same scan as hasArtistInPool, comparing song names.
	 */
	private boolean hasSongInPool(ArrayList<PackageItem> itemsPool, String song) {
		boolean found = false;
		for (int k = 0; !found && k < itemsPool.size(); ++k) {
			found = itemsPool.get(k).mSongName.equals(song);
		}
		return found;
	}

	/**
	 * Gives every item four answer slots and a correct index, then deals the items at random into
	 * levels of ITEMS_IN_LEVEL. The dealing step empties the list that was passed in. Example: 23
	 * items yield levels numbered 1, 2 and 3 with 10, 10 and 3 questions.
	 */
	private ArrayList<Level> buildLevels(ArrayList<PackageItem> items) {
		ArrayList<Level> retVal = new ArrayList<Game.Level>();
		ArrayList<PackageItem> itemsPool = new ArrayList<Game.PackageItem>(items.size());
		// The package's distinct names of each kind, counted once and used by every question.
		HashSet<String> artists = new HashSet<String>();
		HashSet<String> songs = new HashSet<String>();
		for (PackageItem item : items) {
			artists.add(item.mArtistName);
			songs.add(item.mSongName);
		}
		for (int i = 0; i < items.size(); ++i) {
			PackageItem item = items.get(i);
			item.mAnswers = new String[4];
			String correctAnswer;
			if (item.mQuestionType == PackageItem.QUESTION_ARTIST) {
				correctAnswer = item.mArtistName;
			} else {
				correctAnswer = item.mSongName;
			}
			
			// Draws random items until the pool holds five distinct wrong answers of the current
			// question's kind, or all there are when the package has fewer: every distinct name of
			// that kind but the correct one.
			int wrongAnswers = (item.mQuestionType == PackageItem.QUESTION_ARTIST ? artists : songs).size() - 1;
			// Example: a package with 3 distinct artists gives wrongAnswers = 2, so an artist
			// question stops with 2 pooled items; with 8 distinct artists it stops at 5.
			while (itemsPool.size() < Math.min(5, wrongAnswers)) {
				int randStartIndex = ((int)(Math.random() * items.size())) % items.size();
				PackageItem randAnswer = items.get(randStartIndex);
				String answer;
				if (item.mQuestionType == PackageItem.QUESTION_ARTIST) {
					answer = randAnswer.mArtistName;
				} else {
					answer = randAnswer.mSongName;
				}
				// A draw whose name equals the correct answer, or matches one already pooled, is
				// dropped and the loop draws again, so the pool holds distinct wrong names only.
				if (!answer.equals(correctAnswer)) {
					boolean found = false;
					
					if (item.mQuestionType == PackageItem.QUESTION_ARTIST) {
						found = hasArtistInPool(itemsPool, randAnswer.mArtistName);
					} else {
						found = hasSongInPool(itemsPool, randAnswer.mSongName);
					}
					if (!found) {
						itemsPool.add(randAnswer);
					}
				}
			}
			
			int randIndex;
			PackageItem randAnswer;
			// Four of the five pooled answers are taken without replacement. One random slot is
			// then overwritten by the correct answer, so each item ends with three wrong answers
			// plus the correct one, and mCurrAnswer is its index. A smaller pool fills fewer
			// slots, and a wrong answer in the slot that the correct one takes moves to the first
			// free slot.
			int wrongCount = Math.min(4, itemsPool.size());
			for (int j = 0; j < wrongCount; ++j) {
				randIndex = (int)(Math.random() * itemsPool.size());
				randAnswer = itemsPool.remove(randIndex);
				if (item.mQuestionType == PackageItem.QUESTION_ARTIST) {
					item.mAnswers[j] = randAnswer.mArtistName;
				} else {
					item.mAnswers[j] = randAnswer.mSongName;
				}
			}
			// Example with a pool of 2: slots 0 and 1 get wrong names and mCurrAnswer is drawn
			// from 0 to 2. If it is 1, slot 2 takes the name from slot 1, slot 1 gets the correct
			// answer and slot 3 stays empty.
			item.mCurrAnswer = (int)(Math.random() * Math.min(wrongCount + 1, item.mAnswers.length));
			if (wrongCount < item.mAnswers.length) {
				item.mAnswers[wrongCount] = item.mAnswers[item.mCurrAnswer];
			}
			item.mAnswers[item.mCurrAnswer] = correctAnswer;
			// The pool is rebuilt for each item, because the answer kind and the correct name
			// differ from item to item.
			itemsPool.clear();
		}

		Level currLevel = null;
		// Items are removed at random, so the question order differs from the package order. A
		// level is opened when needed and closed once it reaches ITEMS_IN_LEVEL.
		while (!items.isEmpty()) {
			int randIndex = (int)(Math.random() * items.size());
			PackageItem item = items.remove(randIndex);
			if (currLevel == null) {
				currLevel = new Level();
				currLevel.mNumber = retVal.size() + 1;
				currLevel.mItems = new ArrayList<PackageItem>();
				retVal.add(currLevel);
			}
			currLevel.mItems.add(item);
			if (currLevel.mItems.size() >= ITEMS_IN_LEVEL) {
				currLevel = null;
			}
		}
		return retVal;
	}
	
	/**
	 * Builds one question per song. The id and names are copied, the clip page URL is formed from
	 * the song's code, and the question type is picked 50/50. Items whose artist name contains one
	 * fixed word or equals one of three fixed names always ask for the song.
	 */
	private ArrayList<PackageItem> parsePackage(ArrayList<Song> songs) {
		ArrayList<PackageItem> retVal = new ArrayList<PackageItem>();
		for (int i = 0; i < songs.size(); ++i) {
			Song s = songs.get(i);
			PackageItem pi = new PackageItem();
			pi.mId = s.getId();
			pi.mSongName = s.getName();
			pi.mArtistName = s.getArtist();
	        pi.mURL = "http://www.amazon.com/gp/dmusic/media/sample.m3u/ref=dm_sp_smpl?ie=UTF8&catalogItemType=track&ASIN=" + s.getCode();
			
			pi.mQuestionType = (Math.random() > 0.5) ? PackageItem.QUESTION_ARTIST : PackageItem.QUESTION_SONG;
	        if (pi.mArtistName.contains("Tribute") ||
	        	pi.mArtistName.equals("The Hit Co.") ||
	        	pi.mArtistName.equals("Count Dee's Hit Explosion") ||
	        	pi.mArtistName.equals("The Hit Crew")) {
	        	pi.mQuestionType = PackageItem.QUESTION_SONG;
	        }
			retVal.add(pi);
		}
		Logger.l("load " + retVal.size() + " questions");
		return retVal;
	}

	private PackageItem parsePackageItem(XmlResourceParser xpp) {
		PackageItem retVal = new PackageItem();
		try {
			boolean done = false;
			while (!done && XmlPullParser.END_DOCUMENT != xpp.getEventType()) {	
				String tag = xpp.getName();
				if (XmlPullParser.START_TAG == xpp.getEventType()) {
					if (tag.equals("artist")) {
						xpp.next();
						retVal.mArtistName = xpp.getText();
					} else if (tag.equals("song")) {
						xpp.next();
						retVal.mSongName = xpp.getText();
					} else if (tag.equals("url")) {
						xpp.next();
						retVal.mURL = xpp.getText();
					} else if (tag.equals("image")) {
						xpp.next();
						retVal.mImageURL = xpp.getText();
					}
				} else if (XmlPullParser.END_TAG == xpp.getEventType()) {
					done = tag.equals("item");
				}
				if (!done) {
					xpp.next();
				}
			}
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}

	/**
	 * Binds the button to resume playback, kept to the clip's middle third: a position outside
	 * [duration/3, duration - duration/3] restarts at the lower bound. Example: a 30,000 ms clip
	 * plays from 10,000 to 20,000 ms. Each call replaces the listener, so the button alternates
	 * with setPlayerButtonPause.
	 */
	private void setPlayerButtonPlay() {
		App.setButtonStates(mPlayPauseButton, R.drawable.play_button, R.drawable.play_button_pressed);
		mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mMediaPlayer != null) {
					setPlayerButtonPause();
					int startPosition = mMediaPlayer.getDuration() / 3;
					int endPosition = mMediaPlayer.getDuration() - mMediaPlayer.getDuration() / 3;
					if (mMediaPlayer.getCurrentPosition() < startPosition || mMediaPlayer.getCurrentPosition() > endPosition) {
						mMediaPlayer.seekTo(startPosition);
					}
					mMediaPlayer.start();
				}
			}
		});
	}
	
	/**
	 * Binds the button to pause; a press pauses playback and switches the button back to play.
	 */
	private void setPlayerButtonPause() {
		App.setButtonStates(mPlayPauseButton, R.drawable.pause_button, R.drawable.pause_button_pressed);
		mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mMediaPlayer != null) {
					setPlayerButtonPlay();					
					mMediaPlayer.pause();
				}
			}
		});
	}

	/**
	 * Creates a fresh player and its progress thread; destroyMediaPlayer undoes both. The prepared
	 * listener reveals the controls, starts at one third of the clip and only then stamps
	 * mStartQuestionTime, so answer times count from when sound begins.
	 */
	private void initMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
					findViewById(R.id.player_button_layer).setVisibility(View.VISIBLE);
					findViewById(R.id.player_progress).setVisibility(View.GONE);
					setPlayerButtonPause();
					mp.seekTo(mp.getDuration() / 3);
					mp.start();
					mStartQuestionTime = System.currentTimeMillis();
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// At the end of the clip the player rewinds to the start of the middle third and
				// waits for the play button.
				mMediaPlayer.seekTo(mp.getDuration() / 3);
				mMediaPlayer.pause();
				setPlayerButtonPlay();
			}
		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				onLoadingError();
				// Returning false lets the player go on to call its completion listener, as
				// MediaPlayer does for unhandled errors.
				return false;
			}
		});
		mProgressUpdater = new PlayerProgressUpdater();
		mProgressUpdater.start();
	}
	
	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean isNetworkAvail() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}
	
	/**
	 * Clears the download thread and deletes any partial file. The question is then counted in
	 * mErrorCount and skipped, but only while the activity is visible; offline, the alert's OK
	 * button skips it.
	 */
	private void onLoadingError() {
		mDownloadThread = null;
		mErrorCount++;
		
		boolean online = isNetworkAvail();
		if (!online) {
			showErrorAlert();
		}
		
		PackageItem currItem = mCurrLevel.mItems.get(mCurrLevel.mCurrQuestion);
		// The failed item's file is removed at once, while its mFileName is cleared only later by
		// moveToNextQuestionOrFinish.
		if (currItem.mFileName != null) {
			deleteFile(currItem.mFileName);
		}
		
		if (!mActivityStopped && online) {
			moveToNextQuestionOrFinish();
		}
	}
	
	private void showErrorAlert() {
		// While the activity is hidden no alert is built.
		if (!mActivityStopped) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Game.this);
			
			builder.setTitle(R.string.loading_error_title);
			builder.setMessage(R.string.loading_error_msg);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					moveToNextQuestionOrFinish();
				}
			});
			builder.show();
		}
	}
	
	/**
	 * Releases the player and stops its progress thread, nulling both fields so that later calls
	 * and the player null checks in the answer handlers see no player.
	 */
	private void destroyMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mProgressUpdater != null) {
			mProgressUpdater.cancel();
			mProgressUpdater = null;
		}
	}
	
	/**
	 * Hides the game plate and player, fades in the get-ready dialog with its five indicators
	 * reset to gray, and starts the countdown once the fade ends.
	 */
	private void showLoadingDialog() {
		mGamePlate.setVisibility(View.GONE);
		mPlayer.setVisibility(View.GONE);
		mLoadingDialog.setVisibility(View.VISIBLE);
		
		Animation openAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		openAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				startGetReadyAnim();
			}
		});
		mLoadingDialog.startAnimation(openAnim);

		View getReadyDialog = mLoadingDialog.findViewById(R.id.dialog);
		((ImageView)getReadyDialog.findViewById(R.id.indicator_1)).setImageResource(R.drawable.get_ready_circle_gray);
		((ImageView)getReadyDialog.findViewById(R.id.indicator_2)).setImageResource(R.drawable.get_ready_circle_gray);
		((ImageView)getReadyDialog.findViewById(R.id.indicator_3)).setImageResource(R.drawable.get_ready_circle_gray);
		((ImageView)getReadyDialog.findViewById(R.id.indicator_4)).setImageResource(R.drawable.get_ready_circle_gray);
		((ImageView)getReadyDialog.findViewById(R.id.indicator_5)).setImageResource(R.drawable.get_ready_circle_gray);
	}
	
	/**
	 * Runs the three-second get-ready countdown on the dialog; when it ends, the dialog fades out
	 * and the level's first question opens.
	 */
	private void startGetReadyAnim() {
		View getReadyDialog = mLoadingDialog.findViewById(R.id.dialog);
		LoadingAnimation loadingAnim = new LoadingAnimation(getReadyDialog); 
		loadingAnim.setDuration(3 * 1000);
		loadingAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				hideLoadingDialog();
				startShowingLevel();
			}
		});
		getReadyDialog.startAnimation(loadingAnim);
	}

	/**
	 * Shows question mCurrQuestion (0 after startLevel) and animates the plate and player in; the
	 * clip download starts only when the plate animation ends. setFillAfter keeps both views in
	 * their final animated state.
	 */
	private void startShowingLevel() {
		showNextQuestion();

		View gamePlateWRapper = findViewById(R.id.game_plate_wrapper);
		Animation gamePlateAnim = AnimationUtils.loadAnimation(this, R.anim.game_plate_open);
		gamePlateAnim.setFillAfter(true);
		gamePlateAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startQuestionPlayer();
			}
		});
		gamePlateWRapper.startAnimation(gamePlateAnim);

		View playerWrapper = findViewById(R.id.player_wrapper);
		Animation playerAnim = AnimationUtils.loadAnimation(this, R.anim.game_player_open);
		playerAnim.setFillAfter(true);
		playerWrapper.startAnimation(playerAnim);

		mGamePlate.setVisibility(View.VISIBLE);
		mPlayer.setVisibility(View.VISIBLE);
	}

	/**
	 * Closing counterpart of the opening animations in startShowingLevel, without a listener;
	 * showFinishDialog times the dialog to follow it.
	 */
	private void startHidingLevel() {
		View gamePlateWRapper = findViewById(R.id.game_plate_wrapper);
		Animation gamePlateAnim = AnimationUtils.loadAnimation(this, R.anim.game_plate_close);
		gamePlateAnim.setFillAfter(true);
		gamePlateWRapper.startAnimation(gamePlateAnim);

		View playerWrapper = findViewById(R.id.player_wrapper);
		Animation playerAnim = AnimationUtils.loadAnimation(this, R.anim.game_player_close);
		playerAnim.setFillAfter(true);
		playerWrapper.startAnimation(playerAnim);
	}

	private void hideLoadingDialog() {
		Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mLoadingDialog.setVisibility(View.GONE);
			}
		});
		mLoadingDialog.startAnimation(anim);
	}
	
	/**
	 * Fills the result labels, stores the level score in mScore, adds it to the high score and
	 * tracks it. Example: 10 questions with 7 correct, 1 skipped, 2 wrong and 50,000 ms of
	 * answering give an average of 5 s, a bonus of 10 and a total of 280 - 40 + 700 = 940.
	 */
	private void updateFinishDialog() {
		TextView corret = (TextView)mFinishDialog.findViewById(R.id.correct);
		corret.setText("" + mCorrectAnswers);

		int wrongAnswers = mCurrLevel.mItems.size() - mErrorCount - mCorrectAnswers;
		TextView wrong = (TextView)mFinishDialog.findViewById(R.id.wrong);
		wrong.setText("" + wrongAnswers);

		// Whole seconds, truncated, divided over all questions including skipped ones: 57,900 ms
		// over 10 questions gives 5.
		int avgAnswerTimeSec = (int)(mAccumAnswerTime / (float)mCurrLevel.mItems.size() / 1000.0F);
		TextView avg = (TextView)mFinishDialog.findViewById(R.id.avg);
		avg.setText("" + avgAnswerTimeSec + "sec");

		// The bonus falls one point per second of average answer time and never drops below 1,
		// which it reaches at 14 s or more.
		int bouns = 15 - avgAnswerTimeSec;
		if (bouns < 1) {
			bouns = 1;
		}
		
		// Each correct answer earns 40 plus 10 per bonus point, each wrong answer costs 20, and a
		// negative total is clamped to 0.
		int totalScore = 4 * mCorrectAnswers * 10 - 2 * wrongAnswers * 10 + mCorrectAnswers * bouns * 10;
		if (totalScore < 0) {
			totalScore = 0;
		}
		TextView total = (TextView)mFinishDialog.findViewById(R.id.total);
		total.setText("" + totalScore);
		
		mScore = totalScore;
		
		try {
			updateHighScore(totalScore);
		} catch (Exception e) {
			Logger.l(e);
		}
		
		trackEvent("game", "score", "correct", mCorrectAnswers);
		trackEvent("game", "score", "avg-answer-time", avgAnswerTimeSec);
	}
	
	/**
	 * The local high score always grows by the score; for Facebook users the Parse user's score
	 * column is incremented too and saved in the background.
	 */
	private void updateHighScore(int score) {
		try {	
			getApp().incHighScore(score);
			if (getApp().isFacebookUser()) {
				ParseUser user = ParseUser.getCurrentUser();
				user.increment("score", score);
				user.saveInBackground();
			}
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	private void showFinishDialog() {
		startHidingLevel();
		// The one-second delay lets the closing animations play before results are computed and
		// the dialog pops up.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateFinishDialog();
				mFinishDialog.setVisibility(View.VISIBLE);
				mFinishDialog.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dialog_popup));
			}
		}, 1000);
	}

	private void hideFinishDialog() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.dialog_close);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mFinishDialog.setVisibility(View.GONE);
			}
		});
		mFinishDialog.startAnimation(anim);
	}

	/**
	 * Resets the per-level counters and starts the get-ready sequence; setting mStartQuestionTime
	 * to 0 blocks answers until the first clip is prepared. The index must lie within mLevels.
	 */
	private void startLevel(int index) {
		trackPage("game-level-" + index);
		mCurrLevel = mLevels.get(index);
		mCurrLevel.mCurrQuestion = 0;
		mScore = 0;
		mCorrectAnswers = 0;
		mErrorCount = 0;
		mStartQuestionTime = 0;
		mAccumAnswerTime = 0;
		showLoadingDialog();
	}

	/**
	 * Shows the number image, question kind and answers for mCurrQuestion and binds each button:
	 * the one at mCurrAnswer counts as correct, the others as wrong. Buttons return to their
	 * normal look, undoing the highlight left by onWrongAnswer, and the player area shows a
	 * spinner until the next clip is prepared.
	 */
	private void showNextQuestion() {
		int qustionNumberRes = 0;
		switch (mCurrLevel.mCurrQuestion) {
		case 0:
			qustionNumberRes = R.drawable.q1;
			break;
		case 1:
			qustionNumberRes = R.drawable.q2;
			break;
		case 2:
			qustionNumberRes = R.drawable.q3;
			break;
		case 3:
			qustionNumberRes = R.drawable.q4;
			break;
		case 4:
			qustionNumberRes = R.drawable.q5;
			break;
		case 5:
			qustionNumberRes = R.drawable.q6;
			break;
		case 6:
			qustionNumberRes = R.drawable.q7;
			break;
		case 7:
			qustionNumberRes = R.drawable.q8;
			break;
		case 8:
			qustionNumberRes = R.drawable.q9;
			break;
		case 9:
			qustionNumberRes = R.drawable.q10;
			break;
		}
		mQuestionNumber.setImageResource(qustionNumberRes);

		PackageItem item = mCurrLevel.mItems.get(mCurrLevel.mCurrQuestion);
		if (item.mQuestionType == PackageItem.QUESTION_ARTIST) {
			mQuestion.setBackgroundResource(R.drawable.name_the_artist);
		} else {
			mQuestion.setBackgroundResource(R.drawable.name_the_song);
		}
		
		for (int i = 0; i < mAnswers.length; ++i) {
			mAnswers[i].setText(item.mAnswers[i]);
			App.setButtonStates(mAnswers[i], R.drawable.answer_button, R.drawable.answer_button_pressed);
			mAnswers[i].setTextColor(Color.WHITE);
			if (i == item.mCurrAnswer) {
				mAnswers[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (0 != mStartQuestionTime) {
							onAnswered();
							onCorrectAnswer();
						}
					}
				});
			} else {
				mAnswers[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (0 != mStartQuestionTime) {
							onAnswered();
							onWrongAnswer();
						}
					}
				});
			}
		}
		
		findViewById(R.id.player_button_layer).setVisibility(View.GONE);
		findViewById(R.id.player_progress).setVisibility(View.VISIBLE);
	}

	/**
	 * Adds the time since playback started to the level total and zeroes the start time, which
	 * locks the buttons until the next clip is prepared.
	 */
	private void onAnswered() {
		long answerDelta = System.currentTimeMillis() - mStartQuestionTime;
		
		Logger.l("answer time: " + answerDelta);
		
		mAccumAnswerTime += answerDelta;
		mStartQuestionTime = 0;
	}
	
	/**
	 * Prefetches the next question's clip: resolves the page URL through GetSong, then downloads
	 * it into that item's mFileName.
	 */
	private class DownloadNextThread extends BaseDownloadThread
	{
		private PackageItem mItem;
		
		public DownloadNextThread(PackageItem item) {
			super();
			mItem = item;
		}

		@Override
		public void run() {
			Logger.l("download next thread started");
			
			GetSong getSong = new GetSong(mItem.mURL);
			getSong.call();
			String url = getSong.getDownloadURL();
			if (!isCancelled()) {
				download(url, mItem);				
				Logger.l("next item download done");
			}
			// Clearing the field signals completion to waitForNextDownloader in the following
			// DownloadThread, unless a newer prefetch has taken the field.
			if (mDownloadNextThread == this) {
				mDownloadNextThread = null;
			}
			
			Logger.l("download next thread finished");
		}
	}
	
	/**
	 * Lights five indicators in turn. Each frame first resets all of them to gray; with six equal
	 * steps, indicator i turns yellow once the interpolated time exceeds (i + 1) / 6, so the last
	 * one lights after 5/6.
	 */
	private class LoadingAnimation extends Animation 
	{
		private ImageView[] mIndicator = new ImageView[5];
		
		public LoadingAnimation(View dialog) {
			mIndicator[0] = (ImageView)dialog.findViewById(R.id.indicator_1);
			mIndicator[1] = (ImageView)dialog.findViewById(R.id.indicator_2);
			mIndicator[2] = (ImageView)dialog.findViewById(R.id.indicator_3);
			mIndicator[3] = (ImageView)dialog.findViewById(R.id.indicator_4);
			mIndicator[4] = (ImageView)dialog.findViewById(R.id.indicator_5);
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			for (int i = 0; i < mIndicator.length; ++i) {
				mIndicator[i].setImageResource(R.drawable.get_ready_circle_gray);
			}
			float step = 1.0F / (mIndicator.length + 1);
			
			if (interpolatedTime > step) {
				mIndicator[0].setImageResource(R.drawable.get_ready_circle_yellow);
			}
			if (interpolatedTime > step * 2) {
				mIndicator[1].setImageResource(R.drawable.get_ready_circle_yellow);
			}
			if (interpolatedTime > step * 3) {
				mIndicator[2].setImageResource(R.drawable.get_ready_circle_yellow);
			}
			if (interpolatedTime > step * 4) {
				mIndicator[3].setImageResource(R.drawable.get_ready_circle_yellow);
			}
			if (interpolatedTime > step * 5) {
				mIndicator[4].setImageResource(R.drawable.get_ready_circle_yellow);
			}
		}
	}

	/**
	 * Download code shared by both download threads; the loops check isCancelled so that a cancel
	 * stops work at the next step.
	 */
	private class BaseDownloadThread extends CancelableThread 
	{
		/**
		 * The name depends only on the current time and carries the .mp3 suffix that
		 * deleteDownloadedItems looks for.
		 */
		protected String getFileName(PackageItem item) {
			return "_" + System.currentTimeMillis() + ".mp3";
		}
		
		/**
		 * Makes up to two attempts, each with 5 s connect and read timeouts, stopping early on
		 * success or cancel. A non-200 reply is logged and tracked without saving the body, and
		 * any exception ends that attempt. Success shows only as item.mFileName being set.
		 */
		protected void download(String url, PackageItem item) {
			boolean downloaded = false;
			for (int i = 0; !downloaded && !isCancelled() && i < 2; ++i) {
				Logger.l("start download #" + (i + 1));
				
				try {
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, 5 * 1000);
					HttpConnectionParams.setSoTimeout(httpParameters, 5 * 1000);

					HttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpGet request = new HttpGet(url);
					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						Logger.l(response.getStatusLine().getReasonPhrase());
						trackEvent("game", "error", "response_fail", 0);
					} else {
						downloaded = readStream(response, item);
					}
					// The body is consumed and the client shut down after every reply, whether or
					// not the body was saved.
					response.getEntity().consumeContent();
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					Logger.l("Error while connecting");
				}
				
				Logger.l("finish download #" + (i + 1));
			}
		}
		
		/**
		 * Copies the body in 4 KB chunks into a private file, stopping at end of stream or on
		 * cancel, and returns true only when the item received its file.
		 */
		private boolean readStream(HttpResponse response, PackageItem item) {
			boolean retVal = false;
			byte[] buffer = new byte[4096];
			try {
				InputStream content = response.getEntity().getContent();

				String outFileName = getFileName(item);
				if (!isCancelled()) {
					try {
						FileOutputStream out = openFileOutput(outFileName, MODE_PRIVATE);
						boolean whole = true;
						try {
							int readCount = content.read(buffer);
							while (!isCancelled() && readCount > 0) {
								out.write(buffer, 0, readCount);
								readCount = content.read(buffer);
							}
						} catch (Exception e) {
							whole = false;
							Logger.l("Error while reading");
							trackEvent("game", "error", "read_write_error", 0);
						}
						Logger.l("download done");
						// mFileName is set only when the copy was whole and not cancelled. Otherwise
						// the item has no file, and the partial file is deleted below.
						if (!isCancelled() && whole) {
							item.mFileName = outFileName;
							retVal = true;
						}
						out.close();
					} catch (Exception e) {
						deleteFile(outFileName);
						Logger.l(e);
						trackEvent("game", "error", "open_write_file_error", 0);
					}
					
					if (isCancelled() || !retVal) {
						deleteFile(outFileName);
					}
				}
				content.close();
			} catch (Exception e) {
				Logger.l("Error while opening input stream");
				trackEvent("game", "error", "open_read_input_error", 0);
			}
			return retVal;
		}
	}
	
	/**
	 * Delivers the current question's clip to the player, then prefetches the next one.
	 */
	private class DownloadThread extends BaseDownloadThread
	{
		private PackageItem mItem;
		private PackageItem mNextItem;

		public DownloadThread(PackageItem item, PackageItem nextItem) {
			super();
			mItem = item;
			mNextItem = nextItem;
		}

		@Override
		public void run() {
			// An item with no file first waits for any running prefetch, which may be fetching
			// this very item, and downloads it only if it still has no file.
			if (TextUtils.isEmpty(mItem.mFileName)) {
				waitForNextDownloader();
				if (TextUtils.isEmpty(mItem.mFileName)) {
					Logger.l("item download: " + mItem.mURL);
					GetSong getSong = new GetSong(mItem.mURL);
					getSong.call();
					String url = getSong.getDownloadURL();
					if (!mCancelled) {
						download(url, mItem);				
						Logger.l("item download done");
					}
				}
			}
			
			// A cancelled thread reports nothing. A missing file is reported on the UI thread; an
			// existing one is handed to the player from this thread, and only then is the next
			// item prefetched.
			if (!mCancelled) {
				if (TextUtils.isEmpty(mItem.mFileName)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onLoadingError();
						}
					});
				} else {
					onDownloadItemDone(mItem);
					startNextItemDownload();
				}
			}
		}

		/**
		 * At most one prefetch runs, because an older one is cancelled first. The last question
		 * passes no next item, so nothing is prefetched.
		 */
		private void startNextItemDownload() {
			if (mNextItem != null) {
				Logger.l("next item download: " + mNextItem.mURL);
				if (mDownloadNextThread != null) {
					mDownloadNextThread.cancel();
					mDownloadNextThread = null;
				}
				mDownloadNextThread = new DownloadNextThread(mNextItem);
				mDownloadNextThread.start();
			}
		}

		/**
		 * Polls every 500 ms for up to 10 s until the prefetch clears mDownloadNextThread, then
		 * cancels it if it is still running. Example: a prefetch that ends after 3.2 s is seen at
		 * the 3.5 s poll.
		 */
		private void waitForNextDownloader() {
			try {
				long startTime = System.currentTimeMillis();
				while (mDownloadNextThread != null && System.currentTimeMillis() - startTime < 10 * 1000) {
					Logger.l("next download thread is working, wait for finish...");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {}
				}
				
				if (mDownloadNextThread != null) {
					Logger.l("next download thread is still working - cancel it");
					mDownloadNextThread.cancel();
					mDownloadNextThread = null;
				} else {
					Logger.l("next download thread is finished");
				}
			} catch (Exception e) {
				Logger.l(e);
			}
		}

	}
	
	/**
	 * Clears mDownloadThread, then feeds the file to the player and prepares it synchronously; the
	 * prepared listener starts playback. Any failure is tracked with the file name and reported on
	 * the UI thread.
	 */
	private void onDownloadItemDone(PackageItem item) {
		mDownloadThread = null;
		try {
			File file = getFileStreamPath(item.mFileName); 
			FileInputStream input = new FileInputStream(file);
			mMediaPlayer.setDataSource(input.getFD());
			input.close();
			mMediaPlayer.prepare();
		} catch (Exception e) {
			Logger.l(e);
			trackEvent("game", "error", item.mFileName, 0);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onLoadingError();
				}
			});
		}
	}

	/**
	 * Resets the progress bar and returns the player to its idle state so that a new data source
	 * can be set, then replaces any running download with one for the current item and its
	 * successor. With no player, as after onStop, nothing starts. An exception here skips the
	 * question.
	 */
	private void startQuestionPlayer() {
		mPlayerProgressBar.setProgress(0);
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();

			try {
				PackageItem item = mCurrLevel.mItems.get(mCurrLevel.mCurrQuestion);
				
				PackageItem nextItem = null;
				if (mCurrLevel.mCurrQuestion + 1 < mCurrLevel.mItems.size()) {
					nextItem = mCurrLevel.mItems.get(mCurrLevel.mCurrQuestion + 1);
				}
				
				if (mDownloadThread != null) {
					mDownloadThread.cancel();
					mDownloadThread = null;
				}
				
	            mDownloadThread = new DownloadThread(item, nextItem);
	            mDownloadThread.start();
			} catch (Exception e) {
				moveToNextQuestionOrFinish();
				Logger.l(e);
			}
		}
	}

	/**
	 * Counts the answer, pauses the clip and shows the result for 1.5 s before advancing.
	 */
	private void onCorrectAnswer() {
		mCorrectAnswers++;
		Logger.l("mCorrectAnswers=" + mCorrectAnswers);
		mCorrectView.setVisibility(View.VISIBLE);
		mCorrectView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.result_answer));

		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mCorrectView.setVisibility(View.GONE);
				moveToNextQuestionOrFinish();
			}
		}, 1500);
	}

	/**
	 * Highlights the correct button, shows the wrong-answer overlay, pauses and advances after 1.5
	 * s; the wrong count is derived later in updateFinishDialog.
	 */
	private void onWrongAnswer() {
		PackageItem item = mCurrLevel.mItems.get(mCurrLevel.mCurrQuestion);
		App.setButtonStates(mAnswers[item.mCurrAnswer],
				R.drawable.answer_button_correct, R.drawable.answer_button_correct);
		mAnswers[item.mCurrAnswer].setTextColor(Color.BLACK);
		mWrongView.setVisibility(View.VISIBLE);
		mWrongView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.result_answer));

		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mWrongView.setVisibility(View.GONE);
				moveToNextQuestionOrFinish();
			}
		}, 1500);
	}

	/**
	 * Deletes the current clip and clears its name so that DownloadThread never takes a deleted
	 * file for a ready one. It then either shows the next question at once and starts its download
	 * 500 ms later, or ends the level.
	 */
	private void moveToNextQuestionOrFinish() {
		PackageItem currItem = mCurrLevel.mItems.get(mCurrLevel.mCurrQuestion);
		 if (!TextUtils.isEmpty(currItem.mFileName)) {
			 Logger.l("delete mp3 after answer " + currItem.mFileName);
			 deleteFile(currItem.mFileName);
			 currItem.mFileName = null;
		 }
		 
		int nextQuestion = mCurrLevel.mCurrQuestion + 1; 
		if (nextQuestion < mCurrLevel.mItems.size()) {
			mCurrLevel.mCurrQuestion = nextQuestion;
			showNextQuestion();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startQuestionPlayer();
				}
			}, 500);
		} else {
			onLevelFinished();
		}
	}

	private void onLevelFinished() {
		showFinishDialog();
	}

	/**
	 * One level: mNumber counts from 1, and mCurrQuestion indexes mItems.
	 */
	public class Level
	{
		public int mNumber;
		public int mCurrQuestion;
		public ArrayList<PackageItem> mItems;
	}

	/**
	 * One question. mAnswers holds the shown choices with the correct one at mCurrAnswer,
	 * mFileName names the downloaded clip in app storage while one exists, and mURL is the page
	 * that GetSong resolves before download.
	 */
	public class PackageItem
	{
		public static final int QUESTION_ARTIST = 0;
		public static final int QUESTION_SONG = 1;

		public String mId;
		public String mArtistName;
		public String mSongName;
		public String mURL;
		public String mImageURL;
		public String mFileName;
		public int mQuestionType;
		public String[] mAnswers;
		public int mCurrAnswer;
	}

	// PLAYER UPDATER THREAD
	private PlayerProgressUpdater mProgressUpdater;

	/**
	 * Polls the player every 200 ms and posts its progress through the middle third to the UI
	 * thread; cancel() ends the loop after the current pass.
	 */
	private class PlayerProgressUpdater extends Thread {
		private boolean mDone;

		public PlayerProgressUpdater() {
		}

		public void cancel() {
			mDone = true;
		}

		@Override
		public void run() {
			while (!mDone) {
				try {
					if (mMediaPlayer.isPlaying()) {
						// Example: a 30,000 ms clip at 15,000 ms gives (15,000 - 10,000) / 10,000
						// = 0.5. Past 0.98 the bar is filled and the player is rewound and paused
						// on the UI thread, so playback stays within the middle third.
						int startPosition = mMediaPlayer.getDuration() / 3;
						int endPosition = mMediaPlayer.getDuration() - mMediaPlayer.getDuration() / 3;

						float duration = endPosition - startPosition;
						float position = mMediaPlayer.getCurrentPosition() - startPosition;
						float progress = position / duration;
						if (progress < 0) {
							progress = 0;
						} else if (progress > 0.98F) {
							progress = 1.0F;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mMediaPlayer.seekTo(mMediaPlayer.getDuration() / 3);
									mMediaPlayer.pause();
									setPlayerButtonPlay();			
								}
							});
						}

						Message msg = new Message();
						msg.obj = progress;
						mUpdateHandler.sendMessage(msg);
					}
				} catch (Exception e) {
				}
				if (!mDone) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		/**
		 * Created together with the updater, which initMediaPlayer builds on the UI thread, so
		 * handleMessage runs there and can touch the progress bar.
		 */
		private Handler mUpdateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Float progress = (Float)msg.obj;
				mPlayerProgressBar.setProgress(progress);
			}
		};
	}
	
	/**
	 * Fetches a category's songs from the Parse class named after it, caches them and hands them
	 * to onLoadCategoryDone. The constructor runs on the UI thread and shows a cancelable progress
	 * dialog; cancelling it stops the thread and falls back to the cached list, closing the
	 * activity when none loads.
	 */
	private class LoadCategoryThread extends CancelableThread
	{
		private String mCategoryName; 
		private ArrayList<Song> mSongs;
		private Dialog mDialog;

		public LoadCategoryThread(String categoryName)
		{
			mCategoryName = categoryName;
			mSongs = new ArrayList<Song>();
			
			mDialog = App.showLoadingProgress(Game.this, R.string.building_song_list);
			mDialog.setCancelable(true);
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel();
                    boolean loadCachedCategories = false;
					String cacheCategories = App.getInstance(getApplicationContext()).getPrefString(mCategoryName);
					if (!TextUtils.isEmpty(cacheCategories)) {
						loadCachedCategories = loadCachedCategory(cacheCategories);
					}
					if (!loadCachedCategories) {
						finish();
					}
				}
			});
		}

		@Override
		public void run()
		{	
			ParseQuery query = new ParseQuery(mCategoryName);
			// The query returns at most 1000 songs. A ParseException is taken as a cancel, which
			// falls back to the cached song list and leaves it as it is.
			query.setLimit(1000);
			try
			{
				List<ParseObject> items = query.find();
				ListIterator<ParseObject> iter = items.listIterator();
				while (iter.hasNext()) {
					ParseObject obj = iter.next();
					// Each row's songName, artist and link columns, plus its object id, become one
					// Song.
					String name = obj.getString("songName");
					String artist = obj.getString("artist");
					String code = obj.getString("link");
					
					Song s = new Song(obj.getObjectId(), name, artist, code);
					mSongs.add(s);
				}
			} catch (ParseException e) {
				Logger.l(e);
				cancel();
				mDialog.cancel();
			}
			
			// Only a fetch that was not cancelled overwrites the cache and starts the game; the
			// dialog is dismissed either way.
			if (!isCancelled()) {
				cacheCategory(mSongs);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onLoadCategoryDone(mSongs);
					}
				});
			}
			mDialog.dismiss();
		}

		/**
		 * Stores the songs joined by '~' under the category name, in the form loadCachedCategory
		 * splits, and the current time under name + "_last_update", which createLevels compares
		 * against.
		 */
		private void cacheCategory(ArrayList<Song> songs) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < songs.size(); ++i) {
				Song s = songs.get(i);
				sb.append(s.toString());
				if (i < songs.size() - 1) {
					sb.append("~");	
				}
			}
			
			App app = App.getInstance(getApplicationContext());
			app.setPrefLong(mCategoryName + "_last_update", System.currentTimeMillis());
			app.setPrefString(mCategoryName, sb.toString());
		}
	}
	
	/**
	 * Fetches one Challenges row by id and rebuilds its questions as a single level. A cancelled
	 * load delivers nothing, and cancelling the dialog closes the activity.
	 */
	private class LoadChallengeThread extends CancelableThread
	{
		private Challenge mChallenge;
		private Level mLevel;
		private Dialog mDialog;

		public LoadChallengeThread(Challenge c)
		{
			mChallenge = c;

			mDialog = App.showLoadingProgress(Game.this, R.string.building_song_list);
			mDialog.setCancelable(true);
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}

		@Override
		public void run()
		{	
			Logger.l("query " + mChallenge.mCategoryId);
			ParseQuery query = new ParseQuery("Challenges");
			query.whereEqualTo("objectId", mChallenge.mChallengeId);
			try
			{
				List<ParseObject> items = query.find();
				if (!items.isEmpty()) {
					mLevel = createChallengeLevel(items.get(0));
				}
			} catch (ParseException e) {
				Logger.l(e);
			}
			
			if (!isCancelled()) {
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onLoadChallengeDone(mLevel);
					}
				});
			}
			mDialog.dismiss();
		}
		
		/**
		 * Reverses buildChallenge: each entry of the row's data array supplies type, url, a_index
		 * and the a list of answers. Challenge items carry no artist or song names, so play relies
		 * on the stored answers and index. Returns null when the data array is absent.
		 */
		private Level createChallengeLevel(ParseObject c) {
			Level retVal = null;
			
			try {	
				JSONArray data = c.getJSONArray("data");
				if (data != null) {
					retVal = new Level();
			
					retVal.mNumber = 1;
					retVal.mCurrQuestion = 0;
					retVal.mItems = new ArrayList<PackageItem>(data.length());
					
					for (int i = 0; i < data.length(); ++i) {
						JSONObject question = data.getJSONObject(i);
						PackageItem item = new PackageItem();
						item.mQuestionType = question.getInt("type");
						item.mURL = question.getString("url");
						item.mCurrAnswer = question.getInt("a_index");
						JSONArray answers = question.getJSONArray("a");
						item.mAnswers = new String[answers.length()];
						for (int j = 0; j < answers.length(); ++j) {
							item.mAnswers[j] = answers.getString(j);
						}
						retVal.mItems.add(item);
					}
				}
			} catch (Exception e) {
				Logger.l(e);
			}
			return retVal;
		}
	}
	
	/**
	 * Saves the level as a Challenges row, retrying on failure, then pushes a notice to the
	 * friend's channel.
	 */
	private class SendChallengeThread extends Thread
	{
		private long mFriendId;
		private Level mLevel;

		public SendChallengeThread(Level l, long friendId) {
			mLevel = l;
			mFriendId = friendId;
		}
		
		@Override
		public void run() {
			Logger.l("build challenge");

			String challengeId = null;
			int attempsCount = 0;
			
			// Up to three saves, sleeping 2 s after each failure; if all three fail, nothing is
			// pushed.
			while (challengeId == null && attempsCount < 3) {
				challengeId = getChallengeId(mLevel);
				attempsCount++;
				if (challengeId == null) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
			}

			Logger.l("build challenge done = " + challengeId);
			if (challengeId != null) {
				sendChallengeTo(getApp().getFacebookId(), getApp().getFacebookName(), mFriendId, challengeId);		
			}
		}
		
		/**
		 * Writes each question as type, url, a_index and the a array, the form
		 * createChallengeLevel reads back.
		 */
		private JSONArray buildChallenge(Level l) throws JSONException {
			JSONArray retVal = new JSONArray();
			for (int i = 0; i < l.mItems.size(); ++i) {
				JSONObject question = new JSONObject();
				PackageItem item = l.mItems.get(i);
				question.put("type", item.mQuestionType);
				question.put("url", item.mURL);
				question.put("a_index", item.mCurrAnswer);
				JSONArray answers = new JSONArray();
				for (int j = 0; j < item.mAnswers.length; ++j) {
					answers.put(item.mAnswers[j]);
				}
				question.put("a", answers);
				retVal.put(question);
			}
			return retVal;
		}
		
		/**
		 * Saves synchronously and returns the new object id, or null on any failure.
		 */
		private String getChallengeId(Level l) {
			String retVal = null;
			try {
				ParseObject o = new ParseObject("Challenges");
				o.put("data", buildChallenge(l));
				o.save();
				retVal = o.getObjectId();
			} catch (Exception e) {
				Logger.l(e);
			}
			return retVal;
		}
		
		/**
		 * Pushes to the channel challenges_<friendId>. The payload carries the sender's name and
		 * id, the category's display and internal names, the challenge id, and mScore as it stands
		 * at send time.
		 */
		private void sendChallengeTo(String meId, String meName, long friendId, String challengeId) {
			String channel = "challenges_" + friendId;
			Logger.l("sendChallengeTo: " + channel + "|");
			
			try {
				ParsePush push = new ParsePush();
				
				push.setChannel(channel); 
				// 24 × 60 × 60 = 86,400 s, one day.
				push.setExpirationTimeInterval(24 * 60 * 60);
				
		        JSONObject data = new JSONObject();
		        data.put("action", "com.telvazo.CHALLENGE");
		        data.put("s_id", meName);
		        data.put("s_fid", meId);
		        data.put("c", mCategory.getFriendlyName());
				data.put("c_id", mCategory.getName());
		        data.put("q", challengeId);
		        data.put("score", mScore);
		        push.setData(data);
		        push.sendInBackground();
			} catch (Exception e) {
				Logger.l(e);
			}
		}
	}
}
