/*
 * Runs a two-player chess clock in a single activity: two DigitalClockView halves stacked
 * vertically, black's on top, where touching the running side's clock ends that turn and starts
 * the other. A self-reposting Handler runnable takes one second off the side to move, working from
 * the shared volatile state: remaining seconds, whose move, paused flag, delay type and duration.
 * State is loaded from SharedPreferences in onCreate, saved in onPause, and replaced by the result
 * of NewGameActivity. Every load goes through applyNewSettings, which always leaves the clock
 * paused until a touch resumes it.
 */
package mobi.solderia.chessclock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * This is the main Android Chess clock activity.
 */
public class ChessClock extends Activity {

    /** Default time period when starting app in seconds (10 mins) */
    public static final int DEFAULT_WHITE_TIME = 10 * 60;
    /** Default time period when starting app in seconds (10 mins) */
    public static final int DEFAULT_BLACK_TIME = 10 * 60;

    /** Default time period when starting app, as text */
    public static final String DEFAULT_WHITE_TIME_STRING = "10:00";
    /** Default time period when starting app, as text */
    public static final String DEFAULT_BLACK_TIME_STRING = "10:00";

    /** Default delay using Bronstein or Fischer clock delay rules in seconds (eg: 0, 5, 10 secs)*/
    public static final int DEFAULT_DURATION = 5;

    /**
     * Preferences name
     */
    protected static final String PREFERENCES = "ChessClockActivityPreferences";

    /** Preferences keys for saving activity state. */
    public static final String WHITE_TIME_KEY = "WHITE_TIME_KEY";
    public static final String BLACK_TIME_KEY = "BLACK_TIME_KEY";
    /**
     * The delay type is stored under this key as its enum ordinal, so the order of the DelayType
     * constants must stay fixed or saved games will read back as a different rule.
     */
    public static final String DELAY_SETTING_ID_KEY = "DELAY_SETTING_ID_KEY";
    public static final String DURATION_SETTING_KEY = "DURATION_SETTING_KEY";
    public static final String WHITE_MOVE_KEY = "WHITE_MOVE_KEY";
    public static final boolean WHITE_MOVE_DEFAULT = true;

    public static final DelayType DEFAULT_DELAY_SETTING_ID = DelayType.NO_DELAY;

    /** Vibration time in milliseconds when a clock is pressed */
    public static final int VIBRATE_DURATION_MS = 50;

    /**
     * Menu item ids, also used as the case labels in onMenuItemSelected, so they must stay
     * distinct.
     */
    public static final int NEW_GAME_ID = 1;
    public static final int PAUSE_ID = 2;

    /**
     * Passed with the New Game launch; onActivityResult applies any non-null result intent
     * whatever this code is.
     */
    private static final int REQUEST_CODE = 0;

    /** Chess clock haptic device */
    Vibrator vibrator;

    /** Screen wake lock keeping the display on while the activity runs */
    PowerManager.WakeLock wakeLock = null;

    /** White and Black clock views */
    protected DigitalClockView mWhiteClockView;
    protected DigitalClockView mBlackClockView;

    /** State fields in this class */
    protected volatile int whiteSecondsRemaining;
    protected volatile int blackSecondsRemaining;
    /**
     * The clock starts paused, and applyNewSettings sets this again on every load; only
     * toggleClockPausedState can set it to false.
     */
    protected volatile boolean paused = true;

    /**
     * Seconds added per move under Fischer rules, or seconds the first tick of a turn is held back
     * under Bronstein rules.
     */
    protected volatile int duration; // delay in seconds

    protected volatile boolean whiteMove;

    /** This is the delay value used for a given game */
    protected volatile DelayType selectedDelayType;

    protected Handler mHandler = new Handler();
    /** Uptime in ms at which the pending tick falls due */
    protected long nextTickAt;
    /**
     * Milliseconds each side had used toward its next tick when it last ended a turn, so that the
     * part of a second is charged in its next turn instead of being dropped.
     */
    protected long whiteUsedMs;
    protected long blackUsedMs;
    /**
     * Each run takes one second off the side to move and then reposts itself, so ticks continue
     * every 1000 ms until stopTimer removes the pending post.
     */
    protected Runnable mHandlerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            nextTickAt = SystemClock.uptimeMillis() + 1000;
            mHandler.postDelayed(mHandlerRunnable, 1000);
        }
    };

    /**
     * Posts only the first tick of a turn; after that the runnable keeps itself going.
     */
    protected void startTimer() {
        // With a duration of 5 the first second comes off after 6000 ms, so the first 5 seconds of
        // each turn cost nothing; NO_DELAY and FISCHER tick after 1000 ms. Either wait is cut by
        // the milliseconds the side to move used when it last ended a turn.
        long usedMs = whiteMove ? whiteUsedMs : blackUsedMs;
        if (whiteMove) {
            whiteUsedMs = 0;
        } else {
            blackUsedMs = 0;
        }
        if (selectedDelayType == DelayType.BRONSTEIN) {
            // if bronstein rules, the first tick waits for the delay plus one second
            nextTickAt = SystemClock.uptimeMillis() + (1000 * duration) + 1000 - usedMs;
        } else {
            nextTickAt = SystemClock.uptimeMillis() + 1000 - usedMs;
        }
        mHandler.postAtTime(mHandlerRunnable, nextTickAt);
    }

    /**
     * Removing the one pending post ends the chain, because the runnable only reposts itself after
     * it has run on this same handler.
     */
    protected void stopTimer() {
        mHandler.removeCallbacks(mHandlerRunnable);
    }

    /**
     * Update time ticker.
     */
    protected void updateTime() {
        int timeRemaining;
        // Only the side to move loses a second, and the count keeps going below zero, so overtime
        // shows as a negative time.
        if (whiteMove) {
            whiteSecondsRemaining--;
            timeRemaining = whiteSecondsRemaining;
        } else {
            blackSecondsRemaining--;
            timeRemaining = blackSecondsRemaining;
        }
        DigitalClockView clockView;
        if (whiteMove) {
            clockView = mWhiteClockView;
        } else {
            clockView = mBlackClockView;
        }
        // The beep fires once per run-out, on the tick that takes the clock from 0 to -1; e.g.
        // white at 1 shows 00:00 after one tick and a red -00:01 after the next.
        if (timeRemaining == -1) { // time just ran out: beep and turn the text red
            MediaPlayer mp =
                MediaPlayer.create(ChessClock.this, R.raw.beep);
            // Each run-out creates a new MediaPlayer, so it is released as soon as its sound ends.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
            clockView.setTextColor(Color.rgb(190, 0, 0));
        }

        clockView.setTime(timeRemaining);
        // Schedules a redraw so the new text shows on the next frame.
        clockView.invalidate();
    }

    /** Delay types for a chess game: no delay, or Fischer or Bronstein rules */
    public enum DelayType {
        NO_DELAY,
        FISCHER, // Delay is added to the clock after a move
        BRONSTEIN // Delay is added to the clock BEFORE timer counts down
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Created here but only held between onResume and onPause, keeping the screen on at dim
        // level while the clock is in front.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ChessClock");

        // Get an instance of the Vibration haptic device feedback
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Each clock view asks for weight 1, so the two split the screen equally, with black's
        // added first and therefore on top.
        LinearLayout layout = new LinearLayout(ChessClock.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.rgb(0, 120, 0));

        // black clock view
        mBlackClockView = new DigitalClockView(ChessClock.this, false);
        mBlackClockView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // While running, only a touch on the clock of the side to move has an effect;
                // while paused with white to move, a touch here resumes, and this is the clock
                // that shows the paused text.
                if (!whiteMove & !paused) {
                    // if user touched black clock
                    stopTimer();
                    // nothing is used while a Bronstein delay still runs
                    blackUsedMs = Math.max(0, 1000 - (nextTickAt - SystemClock.uptimeMillis()));
                    whiteMove = true;
                    // add FISCHER delay time
                    if (selectedDelayType == DelayType.FISCHER) {
                        // The Fischer increment goes to the side that has just moved, after its
                        // move ends; e.g. 4:58 with duration 5 becomes 5:03.
                        blackSecondsRemaining += duration;
                        mBlackClockView.setTime(blackSecondsRemaining);
                        mBlackClockView.invalidate();
                    }
                    mBlackClockView.setIsMyMove(false);
                    mBlackClockView.invalidate();
                    // indicate its WHITE's turn now...
                    mWhiteClockView.setIsMyMove(true);
                    mWhiteClockView.invalidate();
                    // vibrate and start the timer
                    vibrator.vibrate(VIBRATE_DURATION_MS);
                    startTimer();
                } else if (whiteMove & paused) {
                    // SIMULATE HITTING THE PAUSE BUTTON...
                    toggleClockPausedState();
                }
                // Every event is consumed, including touches that change nothing, so this view
                // keeps receiving the rest of the gesture.
                return true; // I consumed the event...
            }
        });
        layout.addView(mBlackClockView);

        // white clock view
        mWhiteClockView = new DigitalClockView(ChessClock.this, true);
        mWhiteClockView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Mirror of the black clock's listener with the roles of white and black swapped.
                if (whiteMove & !paused) {
                    // if user touched white clock
                    stopTimer();
                    whiteUsedMs = Math.max(0, 1000 - (nextTickAt - SystemClock.uptimeMillis()));
                    whiteMove = false;
                    // add FISCHER delay time
                    if (selectedDelayType == DelayType.FISCHER) {
                        whiteSecondsRemaining += duration;
                        mWhiteClockView.setTime(whiteSecondsRemaining);
                    }
                    mWhiteClockView.setIsMyMove(false);
                    mWhiteClockView.invalidate();
                    // indicate its BLACK's turn now...
                    mBlackClockView.setIsMyMove(true);
                    mBlackClockView.invalidate();
                    // vibrate and start the timer
                    vibrator.vibrate(VIBRATE_DURATION_MS);
                    startTimer();
                } else if (!whiteMove & paused) {
                    // SIMULATE HITTING THE PAUSE BUTTON...
                    toggleClockPausedState();
                }
                return true; // I consumed the event...
            }
        });
        layout.addView(mWhiteClockView);

        // set the content of the window to the chess clock
        setContentView(layout);

        // GET SAVED INSTANCE STATE
        SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // Each value falls back to its default when nothing was saved, so a first launch shows two
        // 10-minute clocks with white to move and no delay.
        whiteSecondsRemaining = settings.getInt(WHITE_TIME_KEY, DEFAULT_WHITE_TIME);
        blackSecondsRemaining = settings.getInt(BLACK_TIME_KEY, DEFAULT_BLACK_TIME);
        int setting = settings.getInt(DELAY_SETTING_ID_KEY, DEFAULT_DELAY_SETTING_ID.ordinal());
        // Turns the saved ordinal back into the enum constant.
        selectedDelayType = DelayType.values()[setting];
        duration = settings.getInt(DURATION_SETTING_KEY, DEFAULT_DURATION);
        whiteMove = settings.getBoolean(WHITE_MOVE_KEY, WHITE_MOVE_DEFAULT);

        // Pushes the loaded state into the views and leaves the game paused.
        applyNewSettings();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // we are already using SharedPreferences in onPause() to save state
    }

    // helper method to toggle the clock pause state
    protected void toggleClockPausedState() {
        paused = !paused;
        // The paused flag is set on the clock of the side not to move, which is the clock the
        // touch listeners treat as the resume button.
        if (whiteMove) {
            mBlackClockView.setPaused(paused);
            mBlackClockView.invalidate();
        } else {
            mWhiteClockView.setPaused(paused);
            mWhiteClockView.invalidate();
        }
        // Pausing drops the pending tick, so the part of a second already elapsed is not charged;
        // resuming starts a fresh one-second wait, or the full Bronstein delay again.
        if (paused) {
            stopTimer();
        } else {
            startTimer();
        }
    }

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Putting each item in its own group lets onPrepareOptionsMenu disable Pause alone by
        // group id.
        menu.add(1, NEW_GAME_ID, 0, "New Game...");
        menu.add(2, PAUSE_ID, 0, "Pause");
        return true;
    }

    /* Enables the pause item only while the clock is running */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the menu is shown, so Pause is disabled while the clock is paused.
        menu.setGroupEnabled(2, !paused);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case NEW_GAME_ID: {
            Intent intent = new Intent(this, NewGameActivity.class);
            // Opening the new game screen sends this activity through onPause, which saves state
            // and stops the clock.
            startActivityForResult(intent, REQUEST_CODE);
            handled = true;
            break;
        }
        case PAUSE_ID: {
            // SIMULATE HITTING THE PAUSE BUTTON...
            if (!paused) {
                toggleClockPausedState();
            }
            handled = true;
            break;
        }
        default:
            handled = super.onMenuItemSelected(featureId, item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.w("alex", "\tonActivityResult called");
        // A null intent leaves the current game as it was, still paused from onPause.
        if (intent != null) {
            Bundle result = intent.getExtras();
            // The new game is read from the result's extras under the same keys used for saving.
            whiteSecondsRemaining = result.getInt(WHITE_TIME_KEY, DEFAULT_WHITE_TIME);
            blackSecondsRemaining = result.getInt(BLACK_TIME_KEY, DEFAULT_BLACK_TIME);
            int setting = result.getInt(DELAY_SETTING_ID_KEY, DEFAULT_WHITE_TIME);
            selectedDelayType = DelayType.values()[setting];
            duration = result.getInt(DURATION_SETTING_KEY, DEFAULT_DURATION);
            // A new game always starts with white to move.
            whiteMove = true;

            // LET'S APPLY THE NEW SETTINGS
            applyNewSettings();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.w("alex", "ChessClock - released wakeLock");
        // Released here and acquired again in onResume, so the lock is held only while the
        // activity is in front.
        wakeLock.release();

        // Let's save the state
        Log.w("alex",
            "ChessClock - onPause() called - saving state ");
        // State is written every time the activity leaves the foreground and read back in
        // onCreate, so a restart continues the same game.
        SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(WHITE_TIME_KEY, whiteSecondsRemaining);
        editor.putInt(BLACK_TIME_KEY, blackSecondsRemaining);
        editor.putInt(DELAY_SETTING_ID_KEY, selectedDelayType.ordinal());
        editor.putInt(DURATION_SETTING_KEY, duration);
        editor.putBoolean(WHITE_MOVE_KEY, whiteMove);

        // Commit the edits!
        editor.commit();

        // Stops the ticking so no time runs while the activity is not visible; the game comes back
        // paused.
        if (!paused) {
            toggleClockPausedState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w("alex", "ChessClock - aquired wakeLock");
        wakeLock.acquire();
    }

    // APPLY THE SETTINGS
    private void applyNewSettings() {
        Log.w("alex", "ChessClock - applyNewSettings() called - restoring state. Delay type: "
            + selectedDelayType);
        mWhiteClockView.setTime(whiteSecondsRemaining);
        mBlackClockView.setTime(blackSecondsRemaining);
        // A clock that is already past zero when restored is shown in red, since updateTime only
        // colours it at the moment it reaches -1.
        if (whiteSecondsRemaining <= -1) {
            mWhiteClockView.setTextColor(Color.rgb(180, 0, 0));
        } else {
            // Color.WHITE asks the view for its side's default colour rather than for white.
            mWhiteClockView.setTextColor(Color.WHITE);
        }
        if (blackSecondsRemaining <= -1) {
            mBlackClockView.setTextColor(Color.rgb(180, 0, 0));
        } else {
            mBlackClockView.setTextColor(Color.WHITE);
        }
        // Every settings load ends paused with no pending tick, whatever the state was before.
        paused = true;
        stopTimer();
        whiteUsedMs = 0;
        blackUsedMs = 0;
        // The side to move's view gets paused false and the waiting side's gets true, so the
        // paused text appears only on the clock that resumes the game.
        if (whiteMove) {
            mBlackClockView.setPaused(paused);
            mWhiteClockView.setPaused(!paused);
        } else {
            mWhiteClockView.setPaused(paused);
            mBlackClockView.setPaused(!paused);
        }
        mWhiteClockView.setIsMyMove(whiteMove);
        mBlackClockView.setIsMyMove(!whiteMove);

        mWhiteClockView.invalidate();
        mBlackClockView.invalidate();
    }

}
