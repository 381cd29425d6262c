/*
 * Shows one workout passed in the launching Intent and lets the user share the detail screen.
 * onCreate reads the units setting, looks up the toolbar and every value view, takes the workout
 * extra, then fills the views through loadDetail, so the view lookups and the extra must come
 * first. Distance and speed text and their labels follow the units setting. The share action is
 * built only when the options menu is created, and its listener passes each chosen share target,
 * together with the detail content view id, to Util.
 */
package com.talrenix.treadclimber.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.model.WorkoutType;
import com.talrenix.treadclimber.android.util.CustomShareActionProvider;
import com.talrenix.treadclimber.android.util.Util;

public class WorkoutDetailActivity extends BaseActivity {
	public static final String TAG = WorkoutDetailActivity.class.getSimpleName();
	/**
	 * A goal count above this value marks the workout as achieved, so 1 or more shows the achieved
	 * label and 0 or any negative count shows nothing.
	 */
	private static final int WORKOUT_NOT_ACHIEVED = 0;

	private TextView mTxtViewToolbarTitle;
	private Toolbar mToolbar;
	private Workout mWorkout;
	private SharedPreferences mSettings;

	private TextView mTxtViewWorkoutProgram;
	private TextView mTxtViewElapsedTimeValue;
	private TextView mTxtViewDistanceValue;
	private TextView mTxtViewDistanceUnit;
	private TextView mTxtViewSpeedValue;
	private TextView mTxtViewSpeedTitle;
	private TextView mTxtViewCaloriesBurnedValue;
	private TextView mTxtViewAvgCaloriesBurnedValue;
	private TextView mTxtViewHeartRateValue;
	private TextView mTxtViewFitnessScoreValue;
	private TextView mTxtViewAchievedValue;

	/**
	 * Units setting read once in onCreate. 0 selects miles and mph; any other value selects
	 * kilometers and kph.
	 */
	private int mUnit;

	private CustomShareActionProvider mShareActionProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workout_detail);
		mSettings = getSharedPreferences("TREAD_CLIMBER_PREFERENCES", MODE_PRIVATE);
		// When the key has never been stored, the default 0 makes the screen use miles.
		mUnit = mSettings.getInt("UNITS_SETTINGS", 0);
		setupToolbar();
		initViews();
		// The launching Intent must carry extras, since getExtras() returns null when it has none
		// and this line would then throw.
		mWorkout = getIntent().getExtras().getParcelable("workout");
		// loadDetail dereferences both the views found by initViews and mWorkout, so it has to run
		// after both.
		loadDetail();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// commit() writes the flag synchronously each time the screen comes to the foreground,
		// including after returning from a share target.
		mSettings.edit()
				.putBoolean(
						"IS_NAVIGATION_FROM_OTHER_ACTIVITY",
						true)
				.commit();
	}

	private void setupToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mTxtViewToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		mTxtViewToolbarTitle.setText(getString(R.string.title_workout_details));
	}

	private void initViews() {
		mTxtViewWorkoutProgram = (TextView) findViewById(R.id.text_view_workout_program);
		mTxtViewElapsedTimeValue = (TextView) findViewById(R.id.elapsed_time_text_view);
		mTxtViewDistanceValue = (TextView) findViewById(R.id.distance_text_view);
		mTxtViewSpeedValue = (TextView) findViewById(R.id.speed_text_view);
		mTxtViewCaloriesBurnedValue = (TextView) findViewById(R.id.calories_burned_text_view);
		mTxtViewAvgCaloriesBurnedValue = (TextView) findViewById(R.id.average_calories_burned_text_view);
		mTxtViewHeartRateValue = (TextView) findViewById(R.id.heart_rate_text_view);
		mTxtViewFitnessScoreValue = (TextView) findViewById(R.id.fitness_score_text_view);
		mTxtViewAchievedValue = (TextView) findViewById(R.id.achieved_text_view);
		mTxtViewDistanceUnit = (TextView) findViewById(R.id.text_view_distance_unit);
		mTxtViewSpeedTitle = (TextView) findViewById(R.id.text_view_speed_title);
	}

	private void loadDetail() {

		setWorkoutProgramName();
		setDistance();
		setSpeed();
		setAchievedState();
		// The elapsed time is given to Util in seconds.
		mTxtViewElapsedTimeValue.setText(Util.convertSecondsToDuration(
					mWorkout.getmElapsedTime(), true));
		mTxtViewCaloriesBurnedValue.setText(String.valueOf(mWorkout
				.getmCalories()));
		mTxtViewAvgCaloriesBurnedValue.setText(Util
				.getAvgCalorieBurnRateAsStringOneDecimal(mWorkout));
		mTxtViewHeartRateValue.setText(String.valueOf(mWorkout
				.getmAvgHeartRate()));
		mTxtViewFitnessScoreValue.setText(String.valueOf(mWorkout
				.getmFitnessScore()));
	}

	private void setDistance() {
		// unit 0 means miles, anything else kilometers
		if (mUnit == 0) {
			mTxtViewDistanceValue.setText(Util
					.getWorkoutDistanceInMilesAsString(mWorkout));
			mTxtViewDistanceUnit.setText(getString(R.string.workout_miles));
		} else {
			mTxtViewDistanceValue.setText(Util
					.getWorkoutDistanceInKilometersAsString(mWorkout));
			mTxtViewDistanceUnit
					.setText(getString(R.string.workout_kilometers));
		}
	}

	private void setSpeed() {
		if (mUnit == 0) {
			mTxtViewSpeedTitle.setText(getString(R.string.workout_speed_mph));
			mTxtViewSpeedValue.setText(Util
					.getWorkoutSpeedInMilesAsString(mWorkout));
		} else {
			mTxtViewSpeedTitle.setText(getString(R.string.workout_speed_kph));
			mTxtViewSpeedValue.setText(Util
					.getWorkoutSpeedInKilometersAsString(mWorkout));
		}
	}

	private void setAchievedState() {
		// Example: a goal count of 2 shows the achieved text, while 0 clears the field.
		if (mWorkout.getmWorkoutGoalsAchieved() > WORKOUT_NOT_ACHIEVED) {
			mTxtViewAchievedValue.setText(getString(R.string.workout_achieved));
		} else {
			mTxtViewAchievedValue.setText("");
		}
	}

	private void setWorkoutProgramName() {
		// A program id that matches none of the five workout types leaves the program text as the
		// layout defines it.
		if (mWorkout.getmProgramId() == WorkoutType.JUST_WALK.toInt()) {
			mTxtViewWorkoutProgram.setText(getString(R.string.journal_day_just_walk_workout));
		} else if (mWorkout.getmProgramId() == WorkoutType.CALORIE_GOAL.toInt()) {
			mTxtViewWorkoutProgram.setText(getString(R.string.journal_day_calorie_workout));
		} else if (mWorkout.getmProgramId() == WorkoutType.TIME_GOAL.toInt()) {
			mTxtViewWorkoutProgram.setText(getString(R.string.journal_day_time_workout));
		} else if (mWorkout.getmProgramId() == WorkoutType.DISTANCE_GOAL.toInt()) {
			mTxtViewWorkoutProgram.setText(getString(R.string.journal_day_distance_workout));
		} else if (mWorkout.getmProgramId() == WorkoutType.INTERVAL.toInt()) {
			mTxtViewWorkoutProgram.setText(getString(R.string.journal_day_interval_workout));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/* Inflate the menu; this adds items to the action bar if it is present */
		getMenuInflater().inflate(R.menu.menu_workout_detail, menu);
		// The provider has to exist before shareWorkoutDetail runs, because shareInformation
		// attaches its listener to mShareActionProvider.
		buildShareActionProvider(menu);
		shareWorkoutDetail();
		return true;
	}

	private void buildShareActionProvider(Menu menu) {
		MenuItem item = menu.findItem(R.id.workout_detail_action_share);
		mShareActionProvider = new CustomShareActionProvider(this);
		MenuItemCompat.setActionProvider(item, mShareActionProvider);
		// The share intent is set here when the provider is created. The listener that adjusts the
		// message per target is attached afterwards.
		mShareActionProvider.setShareIntent(Util.buildShareIntent(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/* Handle action bar item clicks here. */
		switch (item.getItemId()) {
		// Only the home (up) button is handled here. The method returns true for every item,
		// including ones it does not handle.
		case android.R.id.home:
			finish();
			onBackPressed();
			break;
		}

		return true;
	}

	private void shareWorkoutDetail() {
		// The listener is attached only when a workout was read from the Intent.
		if (mWorkout != null) {
			shareInformation(WorkoutDetailActivity.this);
		}
	}

	/**
	 * Replaces any previous listener on the provider. It must be called after
	 * buildShareActionProvider has created mShareActionProvider.
	 */
	public void shareInformation(final Context context) {
		mShareActionProvider
				.setOnShareListener(new CustomShareActionProvider.OnShareListener() {
					@Override
					public boolean willHandleShareTarget(
							CustomShareActionProvider source, Intent intent) {
						// The decision for each selected share target comes from Util, which
						// receives the chosen Intent and the id of the detail content view, and
						// its boolean result goes straight back to the provider.
						return Util
								.updateShareMessageAccordingWithAppSelected(
										context,
										intent,
										WorkoutDetailActivity.this,
										R.id.workout_detail_content);
					}
				});
	}
}
