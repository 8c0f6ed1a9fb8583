/*
 * Main menu screen that hides its crowd and logo at creation and animates them open shortly after
 * each resume. When the logo animation ends, it shows any server message stored in preferences.
 * The play, high scores and challenges buttons each run a closing animation and then, after a
 * fixed delay, start the next screen with a fade. While resumed, the screen is the challenges
 * listener, so the counter badge follows the count that callbacks pass in; on pause it unregisters
 * and dismisses any open message dialog. At creation it subscribes to push channels and may
 * forward straight to the game or to the challenges list, depending on the launch intent.
 */
package com.telvazo.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvazo.App;
import com.telvazo.Challenges;
import com.telvazo.Logger;
import com.telvazo.R;
import com.telvazo.data.Challenge;
import com.parse.PushService;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends FacebookLogin implements Challenges.ChallengesListener
{

    /**
     * Intent extra holding a parcelable Challenge. When it is present at creation, the game is
     * started and the challenge is passed on under this same key.
     */
    public static final String EXTRA_CHALLENGE       = "challenge";
    /**
     * Boolean intent extra. It opens the challenges list at creation, but only when no challenge
     * extra is present.
     */
    public static final String EXTRA_SHOW_CHALLANGES = "show_challenges";

    /**
     * Badge with the pending challenge count. It is assigned in initChallengeButton and updated by
     * onResume and both listener callbacks, and it is hidden whenever the count is 0.
     */
    private TextView mChallengesCounter;

    /**
     * Dialog for the current server message, kept so onPause can dismiss it. It is null while no
     * message dialog is open.
     */
    private AlertDialog            mServerAlertDialog;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.main );

        // Hidden here so the entrance animation in onResume starts from an empty screen. The
        // delayed runnable in onResume makes both views visible as their animations start.
        findViewById( R.id.crowd ).setVisibility( View.INVISIBLE );
        findViewById( R.id.logo ).setVisibility( View.INVISIBLE );

        initStartButton();
        initHighScoresButton();
        // This must run during creation, because it assigns mChallengesCounter, which onResume
        // writes to without a null check.
        initChallengeButton();

        // Push notifications
        PushService.subscribe( this, "notifications", Main.class );
        // Facebook users also join a per-user channel named "challenges_" plus their Facebook id.
        // An empty id skips this, and any exception is only logged so creation still completes.
        if ( getApp().isFacebookUser() ) {
            try
            {
                String fbId = getApp().getFacebookId();
                if ( !TextUtils.isEmpty( fbId ) ) {
                    PushService.subscribe( this, "challenges_" + fbId, Main.class );
                }
            }
            catch ( Exception e )
            {
                Logger.l( e );
            }
        }

        // Check intent to see if started from a challenge
        Challenge challenge = getIntent().getParcelableExtra( EXTRA_CHALLENGE );
        // A challenge extra takes precedence over the show-challenges flag. This activity is not
        // finished, so it stays beneath the started screen.
        if ( challenge != null ) {
            Intent intent = new Intent( this, Game.class );
            intent.putExtra( EXTRA_CHALLENGE, challenge );
            startActivity( intent );
        }
        else if ( getIntent().getBooleanExtra( EXTRA_SHOW_CHALLANGES, false ) ) {
            Intent intent = new Intent( this, ChallengesList.class );
            startActivity( intent );
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registered here and cleared in onPause, so challenge callbacks reach this screen only
        // while it is in the foreground.
        App.getInstance( this ).getChallenges().setListener( this );

        // Animate elements
        Handler handler = new Handler();
        // The Handler is created on the main thread, so the entrance animation runs there, 200 ms
        // after resume.
        handler.postDelayed( new Runnable()
        {

            @Override
            public void run()
            {

                Animation crowdAnimation = AnimationUtils.loadAnimation( Main.this, R.anim.mm_crowd_open );
                // setFillAfter keeps the animation's end state, so the crowd stays opened instead
                // of snapping back to its layout position.
                crowdAnimation.setFillAfter( true );

                View crowdLayout = findViewById( R.id.crowd );
                crowdLayout.startAnimation( crowdAnimation );
                crowdLayout.setVisibility( View.VISIBLE );

                final Animation logoAniation = AnimationUtils.loadAnimation( Main.this, R.anim.mm_logo_open );
                logoAniation.setFillAfter( true );
                // Chaining the message check to the end of the logo animation means a server
                // dialog appears only after the menu has opened.
                logoAniation.setAnimationListener( new Animation.AnimationListener()
                {

                    @Override
                    public void onAnimationStart( Animation animation )
                    {
                    }

                    @Override
                    public void onAnimationRepeat( Animation animation )
                    {
                    }

                    @Override
                    public void onAnimationEnd( Animation animation )
                    {

                        checkForServerMessages();
                    }

                } );
                View logo = findViewById( R.id.logo );
                logo.startAnimation( logoAniation );
                logo.setVisibility( View.VISIBLE );
            }
        }, 200 );

        // Show new challenges in counter
        int count = App.getInstance( this ).getChallenges().getCount();
        // The count is read again on every resume, because listener callbacks are not delivered
        // while the screen is paused.
        if ( 0 == count ) {
            mChallengesCounter.setVisibility( View.INVISIBLE );
        }
        else {
            mChallengesCounter.setVisibility( View.VISIBLE );
            // String concatenation turns the count into text; for example, 3 displays as "3".
            mChallengesCounter.setText( "" + count );
        }

        // Dismiss notification
        NotificationManager nm = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
        // Cancels this app's notification posted with id 0 and no tag, once the user reaches the
        // menu.
        nm.cancel( 0 );
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // With the listener cleared, challenge changes while paused update nothing here; onResume
        // reads the count again.
        App.getInstance( this ).getChallenges().setListener( null );

        if ( mServerAlertDialog != null ) {
            mServerAlertDialog.dismiss();
            mServerAlertDialog = null;
        }
    }

    /**
     * Uses the same badge rule as onResume, applied to the count passed by the challenges source:
     * hidden at 0, otherwise showing the number.
     */
    @Override
    public void onNewChallenge( Challenge c, int count )
    {
        if ( 0 == count ) {
            mChallengesCounter.setVisibility( View.INVISIBLE );
        }
        else {
            mChallengesCounter.setVisibility( View.VISIBLE );
            mChallengesCounter.setText( "" + count );
        }
    }

    /**
     * Same badge rule as onNewChallenge, so a removal that brings the count to 0 hides the badge.
     */
    @Override
    public void onRemoveChallange( Challenge c, int count )
    {
        if ( 0 == count ) {
            mChallengesCounter.setVisibility( View.INVISIBLE );
        }
        else {
            mChallengesCounter.setVisibility( View.VISIBLE );
            mChallengesCounter.setText( "" + count );
        }
    }

    /**
     * Only delegates to the inherited login handling and adds nothing.
     */
    @Override
    protected void onLoginDone()
    {
        super.onLoginDone();
    }

    /**
     * Reads the stored message and, if it is non-empty, shows it and then overwrites it with an
     * empty string, so each stored message is shown once. A missing or empty value does nothing.
     */
    private void checkForServerMessages()
    {
        App app = App.getInstance( this );
        String message = app.getPrefString( App.PREF_MESSAGE );
        if ( !TextUtils.isEmpty( message ) ) {
            showMessage( message );
            // The message is cleared even when showMessage fails to parse it, so a malformed
            // message is dropped instead of being tried on every resume.
            app.setPrefString( App.PREF_MESSAGE, "" );
        }
    }

    /**
     * Expects a JSON object with an integer "id", a title "t" and a text "m". Optional "yes" and
     * "no" labels add buttons, and "l" holds the link for the positive button. A parse error or a
     * missing required key throws into the outer catch, and no dialog is shown.
     */
    private void showMessage( String message )
    {
        try
        {
            final JSONObject json = new JSONObject( message );

            final int id = json.getInt( "id" );
            // Logs a show event labelled by message id; for example, id 7 gives "message_7".
            trackEvent( "click", "message_" + id , "show", 0 );

            // Show message
            final AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle( json.getString( "t" ) );
            builder.setMessage( json.getString( "m" ) );

            if ( json.has( "yes" ) ) {
                builder.setPositiveButton( json.getString("yes")
                                         , new DialogInterface.OnClickListener()
                                           {

                                               @Override
                                               public void onClick( DialogInterface dialog, int which )
                                               {
                                                   try
                                                   {
                                                       trackEvent( "click", "message_" + id , "ok", 0 );
                                                       String link = json.getString( "l" );
                                                       if ( !link.startsWith( "gts://" ) ) {
                                                           Intent intent = new Intent( Intent.ACTION_VIEW );
                                                           intent.setData( Uri.parse( link ) );
                                                           startActivity( intent );
                                                       }
                                                   }
                                                   catch ( JSONException e )
                                                   {
                                                   }
                                               }

                                           } );
            }
            if ( json.has( "no" ) ) {
                builder.setNegativeButton( json.getString("no")
                                         , new DialogInterface.OnClickListener()
                                           {

                                               @Override
                                               public void onClick( DialogInterface dialog, int which )
                                               {
                                                   try
                                                   {
                                                       // A failure in tracking is only logged, so the
                                                       // dialog still closes normally.
                                                       trackEvent( "click", "message_" + id , "cancel", 0 );
                                                   }
                                                   catch ( Exception e )
                                                   {
                                                       Logger.l( e );
                                                   }
                                               }

                                           } );
            }

            // Not cancelable, so the back key and outside touches leave it open. It closes through
            // its buttons or through the dismiss in onPause.
            builder.setCancelable( false );
            // show() builds and displays the dialog in one step; the returned dialog is kept for
            // onPause.
            mServerAlertDialog = builder.show();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Plays the crowd and logo closing animations, then runs onCloseDone on the main thread after
     * a fixed 450 ms, whether or not the animations have ended. With a null callback, only the
     * animations play.
     */
    private void closeScreen( final Runnable onCloseDone )
    {
        Animation crowdAnimation = AnimationUtils.loadAnimation( Main.this, R.anim.mm_crowd_close );
        crowdAnimation.setFillAfter( true );

        Animation logoAniation = AnimationUtils.loadAnimation( Main.this, R.anim.mm_logo_close );
        logoAniation.setFillAfter( true );

        View crowdLayout = findViewById( R.id.crowd );
        crowdLayout.startAnimation( crowdAnimation );
        // Made visible so the closing animation is drawn even if the opening runnable has not yet
        // run.
        crowdLayout.setVisibility( View.VISIBLE );

        View logo = findViewById( R.id.logo );
        logo.startAnimation( logoAniation );
        logo.setVisibility( View.VISIBLE );

        Handler handler = new Handler();
        handler.postDelayed( new Runnable()
        {

            @Override
            public void run()
            {
                if ( onCloseDone != null ) {
                    onCloseDone.run();
                }
            }
        }, 450 );

    }

    /**
     * Clicking play closes the menu and then opens the package selector with a fade.
     */
    private void initStartButton()
    {
        Button startButton = (Button)findViewById( R.id.start );
        App.setButtonStates( startButton, R.drawable.mm_play_button, R.drawable.mm_play_button_pressed );
        startButton.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {

                closeScreen( new Runnable()
                {

                    @Override
                    public void run()
                    {
                        startActivity( new Intent( Main.this, PackageSelector.class ) );
                        overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
                    }

                } );
            }

        } );

        // Shift button on specific screen heights
        WindowManager wm = getWindow().getWindowManager();
        Display display = wm.getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();
        Logger.l( "w=" + w + "," + h );
        // Only display heights of exactly 960 or 1280 pixels add 10 or 15 pixels of left margin to
        // the button; any other height keeps the layout's margin. The computed w and h feed only
        // the log line.
        if ( 960 == display.getHeight() ) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)startButton.getLayoutParams();
            lp.leftMargin += 10;
            startButton.setLayoutParams( lp );
        }
        else if ( 1280 == display.getHeight() ) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)startButton.getLayoutParams();
            lp.leftMargin += 15;
            startButton.setLayoutParams( lp );
        }
    }

    /**
     * Same pattern as the play button, but it opens high scores, and the height shifts are 12 and
     * 17 pixels.
     */
    private void initHighScoresButton()
    {
        Button highScoresButton = (Button)findViewById( R.id.highscore );
        App.setButtonStates( highScoresButton, R.drawable.mm_highscore_button, R.drawable.mm_highscore_button_pressed );
        highScoresButton.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                closeScreen( new Runnable()
                {

                    @Override
                    public void run()
                    {

                        Intent intent = new Intent( Main.this, HighScores.class );
                        // A stored last score of 0 is treated as no score, so the extra is left
                        // off.
                        int lastScore = App.getInstance( Main.this ).getPrefInt( App.PREF_LAST_SCORE );
                        if ( 0 != lastScore ) {
                            intent.putExtra( HighScores.EXTRA_SCORE, lastScore ); // Show
                                                                   // current
                                                                   // score
                        }
                        startActivity( intent );
                        overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
                    }

                } );
            }

        } );

        // Shift button on specific screen heights
        WindowManager wm = getWindow().getWindowManager();
        Display display = wm.getDefaultDisplay();
        if ( 960 == display.getHeight() ) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)highScoresButton.getLayoutParams();
            lp.leftMargin += 12;
            highScoresButton.setLayoutParams( lp );
        }
        else if ( 1280 == display.getHeight() ) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)highScoresButton.getLayoutParams();
            lp.leftMargin += 17;
            highScoresButton.setLayoutParams( lp );
        }
    }

    /**
     * Sets up the challenges button and its count badge. The badge is shown only when the count
     * from the app's challenges is non-zero.
     */
    private void initChallengeButton()
    {
        Button challengesButton = (Button)findViewById( R.id.challenges );
        App.setButtonStates( challengesButton, R.drawable.mm_challenge_button, R.drawable.mm_challenge_button_pressed );
        challengesButton.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                closeScreen( new Runnable()
                {

                    @Override
                    public void run()
                    {

                        Intent intent = new Intent( Main.this, ChallengesList.class );
                        startActivity( intent );
                        overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
                    }

                } );
            }

        } );

        // Assigned here, before onResume first uses it. It is set visible first and then hidden
        // again when the count is 0.
        mChallengesCounter = (TextView)findViewById( R.id.challenges_counter );
        mChallengesCounter.setVisibility( View.VISIBLE );
        int count = getApp().getChallenges().getCount();
        if ( 0 == count ) {
            mChallengesCounter.setVisibility( View.INVISIBLE );
        }
        else {
            mChallengesCounter.setVisibility( View.VISIBLE );
            mChallengesCounter.setText( "" + count );
        }

        // Shift button on specific screen heights
        View container = findViewById( R.id.challenges_container );
        WindowManager wm = getWindow().getWindowManager();
        Display display = wm.getDefaultDisplay();
        if ( 960 == display.getHeight() ) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)container.getLayoutParams();
            lp.leftMargin += 12;
            container.setLayoutParams( lp );
        }
        else if ( 1280 == display.getHeight() ) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)container.getLayoutParams();
            lp.leftMargin += 17;
            container.setLayoutParams( lp );
        }
    }

}
