/*
 * Drives the chess clock app under Robolectric. Each test launches ChessClock through an
 * ActivityController, sometimes after seeding SharedPreferences with a saved game. It taps the two
 * DigitalClockView faces with synthetic touches and advances the paused main looper's virtual
 * time, then asserts face texts, move and pause flags, colours, wake lock, vibration and beep
 * playback. The form tests open NewGameActivity from the menu's intent, fill or cancel it, and
 * feed its result back to the clock. Every helper reads the shared controller and clock fields, so
 * launch must run first.
 */
package mobi.solderia.chessclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** The jobs of shared/JOBS.md, each started from ChessClock as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class ChessClockTest {

    /**
     * RED is the colour a face turns when it runs below zero during play; RESTORED_RED is asserted
     * when a negative time is loaded from preferences.
     */
    private static final int RED = Color.rgb(190, 0, 0);
    private static final int RESTORED_RED = Color.rgb(180, 0, 0);

    /**
     * Both fields are set by launch and replaced when a test launches a second time.
     */
    private ActivityController<ChessClock> controller;
    private ChessClock clock;

    private void launch() {
        // setup runs create, start and resume, so the activity is resumed, as the wake lock
        // assertion needs.
        controller = Robolectric.buildActivity(ChessClock.class).setup();
        clock = controller.get();
    }

    /** Saves a game as ChessClock.onPause does, before the next launch reads it. */
    private static void savedGame(int white, int black, ChessClock.DelayType delay, int duration) {
        // commit writes synchronously, so the values are there when launch reads them; the delay
        // is stored as its enum ordinal.
        RuntimeEnvironment.getApplication()
            .getSharedPreferences(ChessClock.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putInt(ChessClock.WHITE_TIME_KEY, white)
            .putInt(ChessClock.BLACK_TIME_KEY, black)
            .putInt(ChessClock.DELAY_SETTING_ID_KEY, delay.ordinal())
            .putInt(ChessClock.DURATION_SETTING_KEY, duration)
            .commit();
    }

    /** A tap as a finger gives it: down, then up, on the same view. */
    private static void tap(View view) {
        // Both events carry view-local coordinates, since they are dispatched straight to the view
        // rather than through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static void seconds(int seconds) {
        millis(seconds * 1000);
    }

    private static void millis(int millis) {
        // idleFor moves the looper's virtual clock forward and runs every message due in that
        // span, so the app's posted ticks fire deterministically.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertTimes(String white, String black) {
        // This compares the face's text field, not rendered pixels.
        assertEquals(white, clock.mWhiteClockView.text);
        assertEquals(black, clock.mBlackClockView.text);
    }

    private NewGameActivity openNewGame() {
        return openForm().get();
    }

    private ActivityController<NewGameActivity> openForm() {
        // clickMenuItem returns false when no item handles the id, so a missing New Game item
        // fails here.
        assertTrue(shadowOf(clock).clickMenuItem(ChessClock.NEW_GAME_ID));
        // peek leaves the request queued, so returnToClock can later take it with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(clock).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(NewGameActivity.class, intent).setup();
    }

    private void returnToClock(NewGameActivity form) {
        // Delivering the form's result code and intent on the original request runs the clock's
        // result handling as a real return would.
        ShadowActivity.IntentForResult request = shadowOf(clock).getNextStartedActivityForResult();
        ShadowActivity result = shadowOf(form);
        shadowOf(clock)
            .receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
    }

    private static void fill(NewGameActivity form, String white, String black,
            ChessClock.DelayType delay, String duration) {
        form.whiteTimeTextBox.setText(white);
        form.blackTimeTextBox.setText(black);
        // The delay radio buttons use DelayType ordinals as ids, so check(ordinal) selects the
        // matching option.
        form.delaySettingRadioGroup.check(delay.ordinal());
        form.durationTextBox.setText(duration);
    }

    private static void assertForm(NewGameActivity form, String white, String black,
            ChessClock.DelayType delay, String duration) {
        assertEquals(white, form.whiteTimeTextBox.getText().toString());
        assertEquals(black, form.blackTimeTextBox.getText().toString());
        assertEquals(delay.ordinal(), form.delaySettingRadioGroup.getCheckedRadioButtonId());
        assertEquals(duration, form.durationTextBox.getText().toString());
    }

    private static void start(NewGameActivity form) {
        ArrayList<View> buttons = new ArrayList<>();
        // The button is found by its visible text instead of an id, and the first match is
        // clicked.
        form.getWindow().getDecorView()
            .findViewsWithText(buttons, "Start", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }

    private static String latestDialog() {
        // Only the latest dialog is read, so each check must come right after the start that
        // raised it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startShowsTwoPausedTenMinuteClocksWithWhiteToMove() {
        launch();
        // Black's face is the first child of the shared parent, so it sits above or before
        // White's.
        ViewGroup layout = (ViewGroup) clock.mBlackClockView.getParent();
        assertEquals(clock.mBlackClockView, layout.getChildAt(0));
        assertEquals(clock.mWhiteClockView, layout.getChildAt(1));
        assertFalse(clock.mBlackClockView.white);
        assertTimes("10:00", "10:00");
        assertTrue(clock.mWhiteClockView.myMove);
        assertFalse(clock.mBlackClockView.myMove);
        assertTrue(clock.mBlackClockView.paused);
        assertFalse(clock.mWhiteClockView.paused);
        // The wake lock is held while the activity is resumed and released by pause.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void touchingThePausedTextResumesTheSideToMove() {
        launch();
        // Tapping the face of the side to move does nothing while the game is paused: 3 s later
        // both still read 10:00.
        tap(clock.mWhiteClockView);
        seconds(3);
        assertTimes("10:00", "10:00");
        // The paused flag sits on the face of the side not to move, and tapping that face starts
        // White's clock.
        tap(clock.mBlackClockView);
        seconds(2);
        assertTimes("09:58", "10:00");
        assertFalse(clock.mBlackClockView.paused);
    }

    @Test
    public void runningOutGoesBelowZeroBeepsOnceAndTurnsRed() {
        // White starts with 1 second, so it reads 00:00 after one second and goes negative after
        // the next.
        savedGame(1, 600, ChessClock.DelayType.NO_DELAY, 5);
        String beep = "android.resource://mobi.solderia.chessclock/" + R.raw.beep;
        // The 250 ms media info lets the shadow player play the beep to completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(beep),
            new ShadowMediaPlayer.MediaInfo(250, 0));
        List<ShadowMediaPlayer> beeps = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
        launch();
        tap(clock.mBlackClockView);
        seconds(1);
        assertTimes("00:00", "10:00");
        assertTrue(beeps.isEmpty());
        seconds(1);
        assertTimes("-00:01", "10:00");
        assertEquals(1, beeps.size());
        assertEquals(R.raw.beep, beeps.get(0).getSourceResId());
        // The beep player is created and started at the same tick that shows -00:01.
        assertEquals(ShadowMediaPlayer.State.STARTED, beeps.get(0).getState());
        assertEquals(RED, clock.mWhiteClockView.mTextPaint.getColor());
        seconds(2);
        assertTimes("-00:03", "10:00");
        assertEquals(1, beeps.size());
        // Two seconds on, the one player has reached END, released after its 250 ms clip, and no
        // second beep was made.
        assertEquals(ShadowMediaPlayer.State.END, beeps.get(0).getState());
    }

    @Test
    public void endingATurnVibratesMovesTheIndicatorAndStartsTheOtherSide() {
        launch();
        tap(clock.mBlackClockView);
        seconds(2);
        // Tapping the mover's own face ends the turn: it vibrates for VIBRATE_DURATION_MS and
        // hands the move to Black.
        tap(clock.mWhiteClockView);
        Vibrator vibrator = (Vibrator) clock.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(ChessClock.VIBRATE_DURATION_MS, shadowOf(vibrator).getMilliseconds());
        assertFalse(clock.mWhiteClockView.myMove);
        assertTrue(clock.mBlackClockView.myMove);
        seconds(1);
        assertTimes("09:58", "09:59");
        tap(clock.mWhiteClockView);
        seconds(1);
        assertTimes("09:58", "09:58");
        tap(clock.mBlackClockView);
        seconds(1);
        assertTimes("09:57", "09:58");
        // the part of a second used in a turn is charged in that side's next turn
        millis(600);
        tap(clock.mWhiteClockView);
        millis(600);
        tap(clock.mBlackClockView);
        // White carried 600 ms from its last turn, so 400 ms more completes a second: 09:57
        // becomes 09:56.
        millis(400);
        assertTimes("09:56", "09:58");
        tap(clock.mWhiteClockView);
        // Black likewise carried 600 ms, so 400 ms more takes 09:58 to 09:57.
        millis(400);
        assertTimes("09:56", "09:57");
    }

    @Test
    public void fischerAddsTheDurationToTheSideThatMoved() {
        savedGame(600, 600, ChessClock.DelayType.FISCHER, 5);
        launch();
        tap(clock.mBlackClockView);
        seconds(2);
        // White used 2 s and got 5 back: 10:00 - 2 + 5 = 10:03.
        tap(clock.mWhiteClockView);
        assertTimes("10:03", "10:00");
        seconds(1);
        tap(clock.mBlackClockView);
        // Black used 1 s: 10:00 - 1 + 5 = 10:04.
        assertTimes("10:03", "10:04");
    }

    @Test
    public void bronsteinHoldsBackTheFirstTickOfEachTurn() {
        savedGame(600, 600, ChessClock.DelayType.BRONSTEIN, 5);
        launch();
        tap(clock.mBlackClockView);
        // With a 5-second Bronstein delay, nothing is charged in the first 5 s of a turn.
        seconds(5);
        assertTimes("10:00", "10:00");
        seconds(2);
        // Past the delay, 2 more seconds cost 2: 10:00 becomes 09:58.
        assertTimes("09:58", "10:00");
        tap(clock.mWhiteClockView);
        seconds(5);
        assertTimes("09:58", "10:00");
        seconds(1);
        assertTimes("09:58", "09:59");
        // a turn ended within the delay leaves no part of a second to charge
        tap(clock.mBlackClockView);
        millis(2500);
        tap(clock.mWhiteClockView);
        tap(clock.mBlackClockView);
        seconds(6);
        // The 2.5 s White used stayed inside the delay, so this turn needs the full 5 s plus 1 s
        // to lose one second, 09:58 to 09:57, and Black's instant turn costs nothing.
        assertTimes("09:57", "09:59");
    }

    @Test
    public void menuPausesTheRunningClockAndOpensNewGame() {
        launch();
        Menu menu = shadowOf(clock).getOptionsMenu();
        assertEquals("New Game...", menu.findItem(ChessClock.NEW_GAME_ID).getTitle());
        // onPrepareOptionsMenu is called by hand to refresh the items' enabled state: Pause is
        // disabled while paused and enabled once a clock runs.
        clock.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(ChessClock.PAUSE_ID).isEnabled());
        tap(clock.mBlackClockView);
        clock.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(ChessClock.PAUSE_ID).isEnabled());
        seconds(1);
        assertTrue(shadowOf(clock).clickMenuItem(ChessClock.PAUSE_ID));
        seconds(3);
        // After Pause, 3 more seconds change nothing and Black's face shows paused again.
        assertTimes("09:59", "10:00");
        assertTrue(clock.mBlackClockView.paused);

        assertTrue(shadowOf(clock).clickMenuItem(ChessClock.NEW_GAME_ID));
        Intent intent = shadowOf(clock).getNextStartedActivityForResult().intent;
        assertEquals(NewGameActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void newGameAppliesTheFormAndCancelKeepsTheGame() {
        launch();
        tap(clock.mBlackClockView);
        seconds(1);
        tap(clock.mWhiteClockView);

        NewGameActivity form = openNewGame();
        // The duration field is disabled with the default delay setting and enabled once Fischer
        // is checked.
        assertFalse(form.durationTextBox.isEnabled());
        fill(form, "5:30", "1:20:00", ChessClock.DelayType.FISCHER, "3");
        assertTrue(form.durationTextBox.isEnabled());
        start(form);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
        returnToClock(form);
        // Times of an hour or more get an hours field, and the new game waits paused with White to
        // move.
        assertTimes("05:30", "01:20:00");
        assertTrue(clock.mWhiteClockView.myMove);
        assertTrue(clock.mBlackClockView.paused);
        seconds(2);
        assertTimes("05:30", "01:20:00");
        tap(clock.mBlackClockView);
        seconds(1);
        tap(clock.mWhiteClockView);
        // Fischer 3 applies: White used 1 s, so 05:30 - 1 + 3 = 05:32.
        assertTimes("05:32", "01:20:00");

        form = openNewGame();
        fill(form, "1:00", "1:00", ChessClock.DelayType.NO_DELAY, "0");
        // Backing out applies nothing, so the times and Black's move survive.
        form.onBackPressed();
        returnToClock(form);
        assertTimes("05:32", "01:20:00");
        assertTrue(clock.mBlackClockView.myMove);
    }

    @Test
    public void eachInvalidFieldShowsItsOwnDialogInOrder() {
        launch();
        NewGameActivity form = openNewGame();
        // Each field here is invalid: no colon, a one-digit seconds field in hours form, and a
        // word for the duration.
        fill(form, "600", "1:20:5", ChessClock.DelayType.BRONSTEIN, "five");
        start(form);
        assertTrue(latestDialog().startsWith("White time format is invalid."));
        form.whiteTimeTextBox.setText("6:00");
        start(form);
        assertTrue(latestDialog().startsWith("Black time format is invalid."));
        form.blackTimeTextBox.setText("1:20:05");
        start(form);
        // Fields are checked white, black, then duration, one dialog per attempt; this message is
        // matched exactly, trailing space included.
        assertEquals("Duration is invalid. ", latestDialog());
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getResultIntent());
    }

    @Test
    public void validateTimeAcceptsMinutesSecondsAndHoursMinutesSeconds() {
        launch();
        NewGameActivity form = openNewGame();
        // Minutes and seconds: 5 * 60 + 30 = 330.
        assertEquals(Integer.valueOf(330), form.validateTime("5:30", true));
        // A single seconds digit is accepted in minutes form: 5 * 60 + 3 = 303.
        assertEquals(Integer.valueOf(303), form.validateTime("5:3", true));
        // Hours form: 3600 + 20 * 60 = 4800.
        assertEquals(Integer.valueOf(4800), form.validateTime("1:20:00", true));
        for (String invalid : new String[] {"600", "", "1:2:03:04", "123:00", "1:20:5", "a:bc"}) {
            assertNull(invalid, form.validateTime(invalid, false));
        }
        // Every call in the loop passed false, and the dialog names Black, so the flag picks the
        // label in the error message.
        assertTrue(latestDialog().startsWith("Black time format is invalid."));
    }

    @Test
    public void theFormRemembersItsFieldsAcrossVisits() {
        launch();
        ActivityController<NewGameActivity> visit = openForm();
        NewGameActivity form = visit.get();
        // A first visit shows the defaults: 10:00 each, no delay, duration 5.
        assertForm(form, "10:00", "10:00", ChessClock.DelayType.NO_DELAY, "5");
        fill(form, "3:00", "bad", ChessClock.DelayType.BRONSTEIN, "7");
        form.onBackPressed();
        visit.pause().stop().destroy();
        returnToClock(form);

        form = openNewGame();
        // The fields, invalid "bad" included, are restored after a cancel and after the old form
        // was destroyed, so they are kept beyond the activity instance.
        assertForm(form, "3:00", "bad", ChessClock.DelayType.BRONSTEIN, "7");
        assertTrue(form.durationTextBox.isEnabled());
    }

    @Test
    public void theGameSurvivesARestartPaused() {
        savedGame(600, 600, ChessClock.DelayType.FISCHER, 2);
        launch();
        tap(clock.mBlackClockView);
        seconds(1);
        tap(clock.mWhiteClockView);
        seconds(3);
        controller.pause().stop().destroy();
        // Time passing while the activity is gone costs neither side anything.
        seconds(5);

        launch();
        // Saved state: White 10:00 - 1 + 2 = 10:01, Black 10:00 - 3 = 09:57.
        assertTimes("10:01", "09:57");
        assertTrue(clock.mBlackClockView.myMove);
        // The game comes back paused with Black to move, so the paused flag is on White's face and
        // the next 2 s change nothing.
        assertTrue(clock.mWhiteClockView.paused);
        seconds(2);
        assertTimes("10:01", "09:57");
        tap(clock.mWhiteClockView);
        seconds(1);
        tap(clock.mBlackClockView);
        // Black used 1 s and gained 2: 09:57 - 1 + 2 = 09:58.
        assertTimes("10:01", "09:58");
    }

    @Test
    public void aTimeBelowZeroComesBackRed() {
        savedGame(-5, 30, ChessClock.DelayType.NO_DELAY, 5);
        launch();
        // Negative times get a leading minus: -5 shows as -00:05.
        assertTimes("-00:05", "00:30");
        assertEquals(RESTORED_RED, clock.mWhiteClockView.mTextPaint.getColor());
        assertEquals(Color.BLACK, clock.mBlackClockView.mTextPaint.getColor());
    }

    @Test
    public void theClockFaceFormatsTime() {
        savedGame(3725, -61, ChessClock.DelayType.NO_DELAY, 5);
        launch();
        // 3725 = 3600 + 2 * 60 + 5, shown with an hours field; -61 shows as -01:01.
        assertTimes("01:02:05", "-01:01");
        clock.mWhiteClockView.setTime(59 * 60 + 59);
        // 59:59 keeps the minutes-and-seconds form.
        assertEquals("59:59", clock.mWhiteClockView.text);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theClockFaceDrawsItsTimeIndicatorAndPausedTextAndMeasuresItsText() {
        launch();
        DigitalClockView face = clock.mWhiteClockView;
        // With no size constraint the face measures to the width of "10:00" and the text's descent
        // minus ascent.
        face.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals((int) face.mTextPaint.measureText("10:00"), face.getMeasuredWidth());
        assertEquals((int) (face.mTextPaint.descent() - face.mTextPaint.ascent()),
            face.getMeasuredHeight());

        face.setPaused(true);
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        face.draw(canvas);
        // On a 320 x 240 bitmap the centre is (160, 120); the indicator row is half the ascent's
        // size plus 30 below it, with brown at x = 290 and black at x = 305.
        int indicatorY = 120 + (int) -face.text_ascent / 2 + 30;
        assertEquals(DigitalClockView.BROWN, bitmap.getPixel(160 + 130, indicatorY));
        assertEquals(Color.BLACK, bitmap.getPixel(160 + 130 + 15, indicatorY));
        // A visible pixel at the left edge shows the background fills the width.
        assertTrue(Color.alpha(bitmap.getPixel(0, 120)) > 0);
        // Gray appears only below row 60, from setPaused(true), and black text pixels fill rows 4
        // to 39.
        assertTrue(count(bitmap, 0, 60, DigitalClockView.GRAY) == 0);
        assertTrue(count(bitmap, 60, 180, DigitalClockView.GRAY) > 200);
        assertTrue(count(bitmap, 4, 40, Color.BLACK) > 200);
    }

    /**
     * Counts exact colour matches in rows fromY up to but not including toY, skipping 2 pixels at
     * each side.
     */
    private static int count(Bitmap bitmap, int fromY, int toY, int colour) {
        int count = 0;
        for (int y = fromY; y < toY; y++) {
            for (int x = 2; x < bitmap.getWidth() - 2; x++) {
                count += bitmap.getPixel(x, y) == colour ? 1 : 0;
            }
        }
        return count;
    }
}
