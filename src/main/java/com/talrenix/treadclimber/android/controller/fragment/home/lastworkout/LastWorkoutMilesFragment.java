/*
 * Shows the most recent workout's distance on a home card, in one of two layouts chosen from a
 * stored goals flag. onCreate reads preferences and builds the workout DAO helper before
 * onCreateView uses them. onCreateView shows one layout, binds only that layout's views and fills
 * them from the latest workout. While the fragment is resumed, a local sync-finished broadcast
 * re-queries the database, and the card is refreshed only when the latest workout's id differs
 * from the one held in mLastWorkout. A unit setting of 0 means miles and any other value means
 * kilometers in the value branches.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.lastworkout;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.dataaccess.WorkoutDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.Util;
import com.talrenix.treadclimber.android.view.CircleDisplay;

import java.sql.SQLException;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LastWorkoutMilesFragment extends Fragment {

	private SharedPreferences mSettings;
	/**
	 * Read once in onCreate, so a changed preference only takes effect when onCreate runs again;
	 * it picks both the inflated layout and the reload path in the sync receiver.
	 */
	private boolean mGoalsEnabled;
	
	//Useful when goal is enabled
	private ImageView mImgViewAlternativeReturnArrow;
	/**
	 * These fields are bound only in the goals-enabled layout; they stay null otherwise.
	 */
	private TextView mTxtViewAlternativeLayoutDate;
	private TextView mTxtViewAlternativeLayoutTotalValue;
	private TextView mTxtViewAlternativeLayoutAvgSpeedValue;
	private TextView mTxtViewAlternativeLayoutAvgTimeValue;
	private TextView mTxtViewAlternativeLayoutBottomTitle;
	private TextView mTxtViewAlternativeLayoutAvgSpeedUnit;
	private TextView mTxtViewAlternativeLayoutAvgTimeUnit;
	
	//Useful when goal is disabled
	private TextView mTxtViewDate;
	/**
	 * These fields are bound only in the goals-disabled layout; they stay null otherwise.
	 */
	private TextView mTxtViewDescription;
	private TextView mTxtViewRightLabel;
	private TextView mTxtViewLeftValue;
	private TextView mTxtViewRightValue;
	private TextView mTxtViewBottomTitle;
	private ImageView mImgViewReturnArrow;

	/**
	 * Bound only in the goals-disabled path, where it shows this workout's distance as a
	 * percentage of the previous one.
	 */
	private CircleDisplay mCircleGraphicDisplay;
	
	/**
	 * The workout last shown by the initial load or by the goals-enabled reload;
	 * areNewWorkoutsAvailable compares its id with a fresh query.
	 */
	private Workout mLastWorkout;
	
	//Database Resources
	private CacheManager mCacheManager;
	private DataBaseHelper mDataBaseHelper;
	/**
	 * Left null if getNewWorkoutDao throws; the exception is only printed.
	 */
	private Dao<Workout, Integer> mWorkoutDao;
	private WorkoutDaoHelper mWorkoutDaoHelper;
	
	//Unit variables
	private int mUnit;
	/**
	 * Built in onCreate from a string resource pattern and used for the date text in both layouts.
	 */
	private DateTimeFormatter mDateFormatter;
	
	/**
	 * Returns a new instance of this fragment
	 */
	public static LastWorkoutMilesFragment newInstance() {
		LastWorkoutMilesFragment fragment = new LastWorkoutMilesFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public LastWorkoutMilesFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: onCreateView reads mGoalsEnabled and queries mWorkoutDaoHelper, so both
		// must be set here first.
		getSharedPreferences();
		initDatabaseComponents();
		mDateFormatter = DateTimeFormat.forPattern(getString(R.string.home_card_date_format));
	}

	private void getSharedPreferences() {
		// Defaults: goals disabled and unit 0, which is treated as miles.
		mSettings = getActivity().getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
		mGoalsEnabled = mSettings.getBoolean("GOALS_ENABLED", false);
		mUnit = mSettings.getInt("UNITS_SETTINGS", 0);
	}
	

	private void initDatabaseComponents() {
		// The cast requires the hosting activity's Application to be a TC200.
		mCacheManager = ((TC200) getActivity().getApplication()).getCacheManager();
		mDataBaseHelper = mCacheManager.getDBHelper();
		try {
			mWorkoutDao = mDataBaseHelper.getNewWorkoutDao();
			mWorkoutDaoHelper = new WorkoutDaoHelper(mWorkoutDao);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment_last_workout_miles, container, false);

		// Only the chosen layout's views get bound, so only methods of that path may touch view
		// fields afterwards.
		if (mGoalsEnabled)
			loadLayoutWhenGoalsEnabled(rootView);
		else
			loadLayoutWhenGoalsDisabled(rootView);

		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registration is paired with the unregister in onPause, so sync broadcasts are handled
		// only while the fragment is resumed and are never registered twice.
		registerBroadcastReceivers();
	}

	private void registerBroadcastReceivers() {
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
				.registerReceiver(syncDataFinishedReceiver,
						new IntentFilter(Constants.SYNC_FINISHED));
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterBroadcastReceivers();
	}
	
	private void unregisterBroadcastReceivers() {
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
				.unregisterReceiver(syncDataFinishedReceiver);
	}
	
	public BroadcastReceiver syncDataFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each sync broadcast queries the latest workout again rather than trusting the cached
			// one.
			Workout currentLastWorkout = mWorkoutDaoHelper.getLastWorkout();
			if (areNewWorkoutsAvailable(currentLastWorkout)) 
				loadDataAfterSyncIsFinished(currentLastWorkout);
		}
	};
	
	private boolean areNewWorkoutsAvailable(Workout currentLastWorkout) {
		// Examples: stored null and query returns id 5 gives true; stored id 5 and query id 5
		// gives false; a null query result always gives false, so an emptied table leaves the card
		// unchanged.
		return (mLastWorkout == null && currentLastWorkout != null) || (mLastWorkout != null && currentLastWorkout != null && mLastWorkout.getmId() != currentLastWorkout.getmId());
	}
	
	private void loadDataAfterSyncIsFinished(Workout currentLastWorkout) {
		// The goals-enabled reload queries again and updates mLastWorkout itself; the other branch
		// uses the passed workout and leaves mLastWorkout as it was.
		if(mGoalsEnabled)  {
			loadDataWhenGoalsEnabled();
		}else {
			loadMainData(currentLastWorkout);
			loadGraphicValue(currentLastWorkout);
		}
	}
	
	/***
	 * The following are necessary when goals functionality is disabled.
	 * ***/
	
	private void loadLayoutWhenGoalsDisabled(View rootView) {
		// Both layouts sit in the same inflated view; visibility alone decides which one appears.
		rootView.findViewById(R.id.miles_layout_for_goals_disabled)
				.setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.miles_layout_for_goals_enabled)
				.setVisibility(View.GONE);
		initPreviousWorkoutViews(rootView);
		loadDataComparedToPreviousWorkout(rootView);
	}

	private void initPreviousWorkoutViews(View rootView) {
		mTxtViewDate = (TextView) rootView
				.findViewById(R.id.text_view_last_workout_date);
		mTxtViewDescription = (TextView) rootView
				.findViewById(R.id.text_view_last_workout_description);
		mTxtViewRightLabel = (TextView) rootView
				.findViewById(R.id.text_view_right_label);
		mTxtViewLeftValue = (TextView) rootView
				.findViewById(R.id.text_view_left_value);
		mTxtViewRightValue = (TextView) rootView
				.findViewById(R.id.text_view_right_value);
		mTxtViewBottomTitle = (TextView) rootView
				.findViewById(R.id.text_view_last_workout_bottom_title);
		mImgViewReturnArrow = (ImageView) rootView
				.findViewById(R.id.image_view_return_arrow);
		mImgViewReturnArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the arrow first means a second tap before the fragment leaves cannot
				// call onBackPressed again.
				disableFlipArrowClickEvent();
				getActivity().onBackPressed();
			}
		});
	}

	private void disableFlipArrowClickEvent() {
		mImgViewReturnArrow.setEnabled(false);
		mImgViewReturnArrow.setClickable(false);
	}

	private void loadDataComparedToPreviousWorkout(View rootView) {
		// The circle must be bound before loadGraphicValue calls showValue on it.
		initCircleGraphicDisplay(rootView);
		mLastWorkout = mWorkoutDaoHelper.getLastWorkout();
		loadMainData(mLastWorkout);
		loadGraphicValue(mLastWorkout);
	}

	private void initCircleGraphicDisplay(View root) {
		mCircleGraphicDisplay = (CircleDisplay) root
				.findViewById(R.id.circle_graphic_display);
		Util.initCustomCircleDisplayGraphic(
				getActivity(),
				mCircleGraphicDisplay,
				getResources().getColor(R.color.miles_circle_graphic_color),
				getResources().getColor(R.color.last_workout_card_color),
				getResources().getColor(R.color.white),
				getResources().getInteger(
						R.integer.circle_graphic_text_size), getResources()
						.getInteger(R.integer.circle_graphic_width_percentage));
	}

	private void loadGraphicValue(Workout lastWorkout) {
		// The previous workout comes from its own helper query, not from lastWorkout.
		Workout previousWorkout = mWorkoutDaoHelper.getPreviousWorkout();
		// Both workouts are needed for a ratio; if either is missing, the circle shows zero with
		// the "not available" text.
		if (lastWorkout != null && previousWorkout != null)
			loadDataWhenPreviousWorkoutAvailable(lastWorkout, previousWorkout);
		else
			loadDataWhenPreviousWorkoutNotAvailable();
	}

	private void loadDataWhenPreviousWorkoutNotAvailable() {
		// Zero out of the resource-defined total empties the circle.
		mCircleGraphicDisplay.showValue(0,
				getResources().getInteger(R.integer.circle_graphic_total_value), true);
		mTxtViewDescription.setText(getString(R.string.home_card_back_last_workout_previous_workout_not_available_description));
	}

	private void loadDataWhenPreviousWorkoutAvailable(Workout lastWorkout,
			Workout previousWorkout) {
		float newCircleGraphicValue;
		double previousWorkoutDistance;

		if (mUnit == 0) {
			previousWorkoutDistance = Util
					.getWorkoutDistanceInMiles(previousWorkout);
			// The cast applies to the quotient, then it is scaled to a percentage; for example, 3
			// miles over 2 miles gives 1.5, shown as 150. A previous distance of 0 makes the
			// double division give Infinity (NaN if both are 0), and that value goes to showValue
			// as it is.
			newCircleGraphicValue = (float) (Util
					.getWorkoutDistanceInMiles(lastWorkout) / previousWorkoutDistance) * 100;
		} else {
			previousWorkoutDistance = Util
					.getWorkoutDistanceInKilometers(previousWorkout);
			newCircleGraphicValue = (float) (Util
					.getWorkoutDistanceInKilometers(lastWorkout) / previousWorkoutDistance) * 100;
		}

		mTxtViewDescription
				.setText(getString(R.string.home_card_back_last_workout_compared_to_previous_description));
		mCircleGraphicDisplay
				.showValue(
						newCircleGraphicValue,
						getResources()
								.getInteger(R.integer.circle_graphic_total_value),
						true);
	}

	private void loadMainData(Workout lastWorkout) {
		// Unit labels are set before the null check, so they are correct even when no workout
		// exists.
		if (mUnit == 0) {
			mTxtViewBottomTitle
					.setText(getString(R.string.home_card_back_last_workout_bottom_miles_title));
			mTxtViewRightLabel
					.setText(getString(R.string.home_card_back_last_workout_miles_right_label));

		} else {
			mTxtViewBottomTitle
					.setText(getString(R.string.home_card_back_last_workout_bottom_kilometers_title));
			mTxtViewRightLabel
					.setText(getString(R.string.home_card_back_last_workout_kilometers_right_label));
		}

		if (lastWorkout != null) {
			loadDefaultData(lastWorkout);
		} else {
			loadEmptyData();
		}
	}

	private void loadDefaultData(Workout lastWorkout) {
		// Formatted with mDateFormatter, so this follows the resource pattern.
		mTxtViewDate
				.setText(lastWorkout.getmWorkoutDate().toString(mDateFormatter));

		if (mUnit == 0) {
			mTxtViewLeftValue.setText(Util
					.getWorkoutDistanceInMilesAsString(lastWorkout));
			mTxtViewRightValue.setText(Util
					.getWorkoutSpeedInMilesAsString(lastWorkout));
		} else {
			mTxtViewLeftValue.setText(Util
					.getWorkoutDistanceInKilometersAsString(lastWorkout));
			mTxtViewRightValue.setText(Util
					.getWorkoutSpeedInKilometersAsString(lastWorkout));
		}
	}

	private void loadEmptyData() {
		// With no workout, a placeholder date and zero strings replace the values.
		mTxtViewDate.setText(getString(R.string.home_card_back_last_workout_no_date));
		mTxtViewLeftValue.setText(Constants.ZERO);
		mTxtViewRightValue.setText(Constants.ZERO);
	}
	
	/***
	 * The following are necessary when goals functionality is enabled.
	 * ***/

	private void loadLayoutWhenGoalsEnabled(View rootView) {
		rootView.findViewById(R.id.miles_layout_for_goals_disabled)
				.setVisibility(View.GONE);
		rootView.findViewById(R.id.miles_layout_for_goals_enabled)
				.setVisibility(View.VISIBLE);
		initGoalsEnabledViews(rootView);
		loadDataWhenGoalsEnabled();
	}

	private void initGoalsEnabledViews(View rootView) {
		mTxtViewAlternativeLayoutDate = (TextView) rootView
				.findViewById(R.id.text_view_last_workout_miles_date);
		mTxtViewAlternativeLayoutTotalValue = (TextView) rootView
				.findViewById(R.id.text_view_miles_total_value);
		mTxtViewAlternativeLayoutAvgSpeedValue = (TextView) rootView
				.findViewById(R.id.text_view_avg_speed_value);
		mTxtViewAlternativeLayoutAvgTimeValue = (TextView) rootView
				.findViewById(R.id.text_view_avg_time_value);
		mTxtViewAlternativeLayoutAvgSpeedUnit = (TextView) rootView
				.findViewById(R.id.text_view_avg_speed_unit);
		mTxtViewAlternativeLayoutAvgTimeUnit = (TextView) rootView
				.findViewById(R.id.text_view_avg_time_unit);
		mTxtViewAlternativeLayoutBottomTitle = (TextView) rootView
				.findViewById(R.id.text_view_last_workout_bottom_title_miles);
		mImgViewAlternativeReturnArrow = (ImageView) rootView
				.findViewById(R.id.image_view_miles_return_arrow);
		mImgViewAlternativeReturnArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disableAlternativeFlipArrowClickEvent();
				getActivity().onBackPressed();
			}
		});
	}
	
	private void disableAlternativeFlipArrowClickEvent() {
		mImgViewAlternativeReturnArrow.setEnabled(false);
		mImgViewAlternativeReturnArrow.setClickable(false);
	}

	private void loadDataWhenGoalsEnabled() {
		// Queries again and stores the result, keeping areNewWorkoutsAvailable in step with what
		// this layout shows.
		mLastWorkout = mWorkoutDaoHelper.getLastWorkout();

		// Only a unit of exactly 1 relabels the units and the title; for any other value, the
		// labels stay as inflated, while the value branch below uses kilometers for anything but
		// 0.
		if (mUnit == 1) {
			mTxtViewAlternativeLayoutAvgSpeedUnit
					.setText(getString(R.string.home_card_back_last_workout_miles_kph));
			mTxtViewAlternativeLayoutAvgTimeUnit
					.setText(getString(R.string.home_card_back_last_workout_miles_per_km));
			mTxtViewAlternativeLayoutBottomTitle
					.setText(getString(R.string.home_card_back_last_workout_bottom_kilometers_title));
		}

		if (mLastWorkout != null)
			loadDataWhenLastWorkoutAvailable(mLastWorkout);
		else
			loadDataWhenLastWorkoutNotAvailable();
	}

	private void loadDataWhenLastWorkoutAvailable(Workout lastWorkout) {
		mTxtViewAlternativeLayoutDate.setText(lastWorkout
				.getmWorkoutDate().toString(mDateFormatter));

		if (mUnit == 0) {
			mTxtViewAlternativeLayoutTotalValue.setText(Util
					.getWorkoutDistanceInMilesAsString(lastWorkout));
			mTxtViewAlternativeLayoutAvgSpeedValue.setText(Util
					.getWorkoutSpeedInMilesAsString(lastWorkout));
			// Pace is elapsed time divided by distance, truncated by intValue; for example, 1800
			// over 3.0 gives 600.0, passed as 600. A zero distance gives Infinity, whose intValue
			// is Integer.MAX_VALUE, or NaN, whose intValue is 0, when the elapsed time is also 0.
			Double avgTimePerMile = lastWorkout.getmElapsedTime()
					/ Util.getWorkoutDistanceInMiles(lastWorkout);
			mTxtViewAlternativeLayoutAvgTimeValue.setText(Util.convertSecondsToDuration(avgTimePerMile.intValue(),true));
		} else {
			mTxtViewAlternativeLayoutTotalValue.setText(Util
					.getWorkoutDistanceInKilometersAsString(lastWorkout));
			mTxtViewAlternativeLayoutAvgSpeedValue.setText(Util
					.getWorkoutSpeedInKilometersAsString(lastWorkout));
			// Same pace calculation per kilometer; for example, 1800 over 4.5 gives 400.
			Double avgTimePerKm = lastWorkout.getmElapsedTime()
					/ Util.getWorkoutDistanceInKilometers(lastWorkout);
			mTxtViewAlternativeLayoutAvgTimeValue.setText(Util.convertSecondsToDuration(avgTimePerKm.intValue(), true));
		}
	}

	private void loadDataWhenLastWorkoutNotAvailable() {
		mTxtViewAlternativeLayoutDate.setText(getString(R.string.home_card_back_last_workout_no_date));
		mTxtViewAlternativeLayoutTotalValue.setText(Constants.ZERO);
		mTxtViewAlternativeLayoutAvgSpeedValue.setText(Constants.ZERO);
		// The zero duration goes through the same formatter, so the placeholder has the same
		// format as a real pace.
		mTxtViewAlternativeLayoutAvgTimeValue.setText(Util.convertSecondsToDuration(0L, true));
	}
}
