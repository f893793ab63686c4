/*
 * Lets the user set up a chess clock game: it builds its whole form in code (two player times, a
 * delay type and a delay duration), checks the entries when Start is pressed and hands them back
 * to the calling activity as a result Bundle of ints. The radio buttons carry ChessClock.DelayType
 * ordinals as view ids, so the checked id is stored and returned as it is. validateUserInputs
 * calls validateTime for each clock time, and any bad entry is reported through showDialog, which
 * onCreateDialog serves from the dialog id constants. onPause writes the raw field text to shared
 * preferences and onResume reads it back, so the form keeps its last values; both rely on onCreate
 * having created every field first.
 */
package mobi.solderia.chessclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class NewGameActivity extends Activity {

	/**
	 * Name of the private shared preferences file that onPause writes and onResume reads; its keys
	 * reuse the ChessClock extra keys.
	 */
	protected static final String PREFERENCES = "NewGameActivityPreferences";
	
	/**
	 * Assigned in onCreate; validation and the preference save and restore read these fields
	 * afterwards.
	 */
	protected EditText whiteTimeTextBox;
	protected EditText blackTimeTextBox;
	
	protected RadioGroup delaySettingRadioGroup ;
	protected EditText durationTextBox;

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; each must stay distinct and
	 * match a case there, or the default branch hands the id to the superclass.
	 */
	protected static final int WHITE_TIME_INVALID_ERROR_DIALOG = 0;
	protected static final int BLACK_TIME_INVALID_ERROR_DIALOG = 1;
	protected static final int DURATION_TIME_INVALID_ERROR_DIALOG = 2;
	
	
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		this.setTitle("Chess Clock - New Game... ");
		
		ScrollView theScroll = new ScrollView(this);
			
		LinearLayout theLayout = new LinearLayout(this);
		theLayout.setOrientation(LinearLayout.VERTICAL);
		
		

		// Row holding the two time columns side by side; each column gets weight 0.5 below so they
		// split the width equally, with 10 pixel margins above and below the row.
		LinearLayout TimesLayout = new LinearLayout(this);
		TimesLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 10, 0, 10);
		TimesLayout.setLayoutParams(lp);
		
		LinearLayout whiteTimeLayout = new LinearLayout(this);
		whiteTimeLayout.setOrientation(LinearLayout.VERTICAL);
		whiteTimeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));

		// the text
		TextView whiteTimeTitle = new TextView(this);
		whiteTimeTitle.setText("White Time:");
		LinearLayout.LayoutParams titleLayoutParamsLeft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		whiteTimeTitle.setLayoutParams(titleLayoutParamsLeft);
			
		whiteTimeTextBox = new EditText(this);
		LinearLayout.LayoutParams textboxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		whiteTimeTextBox.setLayoutParams(textboxLayoutParams);

		whiteTimeLayout.addView(whiteTimeTitle);
		whiteTimeLayout.addView(whiteTimeTextBox);
		
		LinearLayout blackTimeLayout = new LinearLayout(this);
		blackTimeLayout.setOrientation(LinearLayout.VERTICAL);
		blackTimeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));

		// the text
		TextView blackTimeTitle = new TextView(this);
		blackTimeTitle.setText("Black Time:");
		LinearLayout.LayoutParams titleLayoutParamsRight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		blackTimeTitle.setLayoutParams(titleLayoutParamsRight);
			
		blackTimeTextBox = new EditText(this);
		blackTimeTextBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		blackTimeLayout.addView(blackTimeTitle);
		blackTimeLayout.addView(blackTimeTextBox);
		
		TimesLayout.addView(whiteTimeLayout);
		TimesLayout.addView(blackTimeLayout);
		
		theLayout.addView(TimesLayout);

		TextView delayTitle = new TextView(this);
		delayTitle.setText("Delay:");
		LinearLayout.LayoutParams delayLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		delayTitle.setLayoutParams(delayLayoutParams);
		
		theLayout.addView(delayTitle);
		
		delaySettingRadioGroup = new RadioGroup(this);
		
		RadioButton delaySettingNoDelayButton = new RadioButton(this);
		// Using the enum ordinal as the view id means getCheckedRadioButtonId yields the ordinal
		// directly, which is what gets saved to preferences and returned in the result.
		delaySettingNoDelayButton.setId(ChessClock.DelayType.NO_DELAY.ordinal());
		delaySettingNoDelayButton.setText("No Delay");
		
		RadioButton delaySettingBronsteinButton = new RadioButton(this);
		delaySettingBronsteinButton.setId(ChessClock.DelayType.BRONSTEIN.ordinal());
		delaySettingBronsteinButton.setText("Delay before each move (Bronstein)");
		
		RadioButton delaySettingFischerButton = new RadioButton(this);
		delaySettingFischerButton.setId(ChessClock.DelayType.FISCHER.ordinal());
		delaySettingFischerButton.setText("Add time after each move (Fischer)");
		
		delaySettingRadioGroup.addView(delaySettingNoDelayButton);
		delaySettingRadioGroup.addView(delaySettingBronsteinButton);
		delaySettingRadioGroup.addView(delaySettingFischerButton);
		
		
		theLayout.addView(delaySettingRadioGroup);
		
		LinearLayout durationLayout = new LinearLayout(this);
		durationLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams durationLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		durationLayout.setLayoutParams(durationLayoutParams);
		
		// the text
		final TextView durationTitle = new TextView(this);
		durationTitle.setText("   Duration: ");
		LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		durationTitle.setLayoutParams(titleLayoutParams);
			
		durationTextBox = new EditText(this);
		durationTextBox.setWidth(20);
		LinearLayout.LayoutParams durationTextboxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		durationTextBox.setLayoutParams(durationTextboxLayoutParams);

		final TextView durationSuffix = new TextView(this);
		durationSuffix.setText(" seconds");
		LinearLayout.LayoutParams suffixLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		durationSuffix.setLayoutParams(suffixLayoutParams);
		
		
		durationLayout.addView(durationTitle);
		durationLayout.addView(durationTextBox);
		durationLayout.addView(durationSuffix);
		
		theLayout.addView(durationLayout);

		// Installed before any button is checked; when onResume checks the saved button, this
		// fires and sets the duration row's enabled state to match the restored choice.
		delaySettingRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
			
				// Radio button ids are DelayType ordinals; the duration row is greyed out only
				// for NO_DELAY.
				if (checkedId == ChessClock.DelayType.NO_DELAY.ordinal()) 
				{
					durationTitle.setEnabled(false);
					durationTextBox.setEnabled(false);
					durationSuffix.setEnabled(false);
				}
				else 
				{
					durationTitle.setEnabled(true);
					durationTextBox.setEnabled(true);
					durationSuffix.setEnabled(true);
				}
				
			}
		});
		
		LinearLayout theStartButtonLayout = new LinearLayout(this);
		theStartButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		theStartButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		Button theStartButton = new Button(this);
		LinearLayout.LayoutParams startButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		startButtonParams.setMargins(10, 20, 0, 0);
		theStartButton.setLayoutParams(startButtonParams);
		theStartButton.setText("Start");
		theStartButton.setPadding(25, 0, 25, 0);
		theStartButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// validateUserInputs returns null only after it has already shown an error dialog,
				// so a failed check just leaves the form open for correction.
				Bundle userInputs = validateUserInputs();
				if (userInputs != null) {
					// The Bundle's four ints become extras of the result Intent, which the
					// starting activity receives with RESULT_OK once finish runs.
					Intent data = new Intent();
					data.putExtras(userInputs);
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		
		theStartButtonLayout.addView(theStartButton);

		theLayout.addView(theStartButtonLayout);
		
		theScroll.addView(theLayout);
		
		setContentView(theScroll);
		
	}
	
	/**
	 * Checks white time, black time, then duration in that order and stops at the first bad one,
	 * so at most one error dialog appears per press. Returns null on failure, otherwise a Bundle
	 * with total seconds for each side, the delay ordinal and the duration.
	 */
	protected Bundle validateUserInputs() 
	{
		Bundle userInputs = null;
		
		String whiteTimeString = whiteTimeTextBox.getText().toString().trim();
		Integer whiteTimeSecondsInteger = validateTime(whiteTimeString, true);
		if (whiteTimeSecondsInteger == null) 
		{
			return null;
		}
		
		String blackTimeString = blackTimeTextBox.getText().toString().trim();
		Integer blackTimeSecondsInteger = validateTime(blackTimeString, false); 
		if (blackTimeSecondsInteger == null) 
		{
			return null;
		}

		// The checked id is the DelayType ordinal; if no button is checked, RadioGroup reports -1
		// and that value is passed on as it is.
		int delaySetting = delaySettingRadioGroup.getCheckedRadioButtonId();
		
		
		// The duration is parsed whatever delay is chosen, because a disabled box still holds its
		// text; an empty or non-numeric entry shows the duration dialog and aborts.
		String durationString = durationTextBox.getText().toString().trim();
		int durationInt = 0;

		try
		{
			durationInt = Integer.parseInt(durationString);
		} 
		catch (Exception ex) 
		{
			showDialog(DURATION_TIME_INVALID_ERROR_DIALOG);
			return null;
		}
		
		
		userInputs = new Bundle();
		userInputs.putInt(ChessClock.WHITE_TIME_KEY, whiteTimeSecondsInteger);
		userInputs.putInt(ChessClock.BLACK_TIME_KEY, blackTimeSecondsInteger);
		userInputs.putInt(ChessClock.DELAY_SETTING_ID_KEY, delaySetting);
		userInputs.putInt(ChessClock.DURATION_SETTING_KEY, durationInt);
		
		return userInputs;
	}
	
	/**
	 * Parses m:ss or h:mm:ss into total seconds, showing the white or black error dialog and
	 * returning null on any bad input. Splitting on ':' must give 2 or 3 parts, the first two at
	 * most two characters each and a third exactly two. Example: "1:20:00" gives (1*60+20)*60+0 =
	 * 4800, and "5:30" gives 5*60+30 = 330.
	 */
	protected Integer validateTime(String timeInput, boolean forWhiteTime) 
	{
		Integer seconds = null;
		int hours=0, minutes=0;
		
		// An empty string splits into one empty part, and split drops trailing empty parts so "5:"
		// yields only "5"; both fail the part-count check.
		String[] timeAry = timeInput.split(":");
		
		if ((timeAry.length != 2) && (timeAry.length != 3)) 
		{
			showDialog(forWhiteTime ? WHITE_TIME_INVALID_ERROR_DIALOG : BLACK_TIME_INVALID_ERROR_DIALOG);
		}
		else if ((timeAry[0].length() > 2) || (timeAry[1].length() > 2))
		{
			showDialog(forWhiteTime ? WHITE_TIME_INVALID_ERROR_DIALOG : BLACK_TIME_INVALID_ERROR_DIALOG);
		}
		else 
		{
			try {
				if (timeAry.length == 3) 
				{
					if (timeAry[2].length() != 2) 
					{
						showDialog(forWhiteTime ? WHITE_TIME_INVALID_ERROR_DIALOG : BLACK_TIME_INVALID_ERROR_DIALOG);
						return null;
					}
					
					hours = Integer.parseInt(timeAry[0]);
					minutes = Integer.parseInt(timeAry[1]);
					seconds = Integer.parseInt(timeAry[2]);
				}
				else 
				{
					// In the two-part form hours stays 0, so the formula below reduces to minutes
					// * 60 + seconds.
					minutes = Integer.parseInt(timeAry[0]);
					seconds = Integer.parseInt(timeAry[1]);
				}
				
				seconds = (((hours * 60) + minutes) * 60) + seconds;
			} 
			catch (Exception ex)
			{
				// Any part that is not an integer, such as "a:30", lands here and yields null.
				showDialog(forWhiteTime ? WHITE_TIME_INVALID_ERROR_DIALOG : BLACK_TIME_INVALID_ERROR_DIALOG);
				seconds = null;
			}
		}
		
		return seconds;
	}
	
	/**
	 * The activity calls this the first time each id is passed to showDialog; the built dialog is
	 * kept and shown again for later calls with the same id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		switch (id) {
		case WHITE_TIME_INVALID_ERROR_DIALOG: 
			// Each error dialog is a message with one Ok button that only dismisses it, leaving
			// the form exactly as entered.
			dialog = new AlertDialog.Builder(this).
				setMessage("White time format is invalid. The correct format is 5:30 or 1:20:00.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		break;
		case BLACK_TIME_INVALID_ERROR_DIALOG:
			dialog = new AlertDialog.Builder(this).
				setMessage("Black time format is invalid. The correct format is 5:30 or 1:20:00.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		break;
		case DURATION_TIME_INVALID_ERROR_DIALOG:
			dialog = new AlertDialog.Builder(this).
				setMessage("Duration is invalid. ")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		break;
		default:
			// Ids not handled here fall back to the superclass.
			dialog = super.onCreateDialog(id);
		break;
		}
		return dialog;
	}
	
	/**
	 * Adds nothing to the superclass state; the form values persist through onPause and onResume
	 * instead.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Stores the raw, untrimmed text so the fields come back exactly as typed, even when
		// invalid; trimming and parsing happen only in validateUserInputs. commit writes
		// synchronously before onPause returns.
		SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(ChessClock.WHITE_TIME_KEY, whiteTimeTextBox.getText().toString());
		editor.putString(ChessClock.BLACK_TIME_KEY, blackTimeTextBox.getText().toString());
		editor.putInt(ChessClock.DELAY_SETTING_ID_KEY, delaySettingRadioGroup.getCheckedRadioButtonId());
		editor.putString(ChessClock.DURATION_SETTING_KEY, durationTextBox.getText().toString());
		editor.commit();

	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Falls back to the ChessClock defaults, and a duration of "5", when nothing has been
		// saved yet. The restored radio check fires the listener set in onCreate, which updates
		// the duration row's enabled state.
		SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		whiteTimeTextBox.setText(settings.getString(ChessClock.WHITE_TIME_KEY, ChessClock.DEFAULT_WHITE_TIME_STRING));
		blackTimeTextBox.setText(settings.getString(ChessClock.BLACK_TIME_KEY, ChessClock.DEFAULT_BLACK_TIME_STRING));
		delaySettingRadioGroup.check(settings.getInt(ChessClock.DELAY_SETTING_ID_KEY, ChessClock.DEFAULT_DELAY_SETTING_ID.ordinal()));
		durationTextBox.setText(settings.getString(ChessClock.DURATION_SETTING_KEY, "5"));
	}
}
