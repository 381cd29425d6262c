/*
 * Shows one user's workouts for a single week as a bar graph with a label per weekday, for the
 * metric chosen in a spinner. onCreate loads the unit setting, user index and user, then builds a
 * JournalWeekOperations helper that every later query goes through. onViewCreated wires the views,
 * takes the most recent workout date and loads that week off the UI thread in
 * GetMostRecentWorkouts, whose onPostExecute draws it. The previous and next buttons, the spinner
 * and the sync-finished broadcast all change mListOfWorkouts, mCurrentWeekDate or
 * mCurrentMetricType, then recompute mGraphicValues before updateGraphicData redraws the bars.
 */
package com.talrenix.treadclimber.android.controller.fragment.journal.weekfragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.fragment.journal.JournalMetrics;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.DateUtil;
import com.talrenix.treadclimber.android.view.graphics.VerticalWeekBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Registers itself as the spinner's listener, so onItemSelected is where a metric change arrives.
 */
public class JournalWeekFragment extends Fragment implements AdapterView.OnItemSelectedListener {
	private VerticalWeekBarView mBarViewXWeek;
	private CacheManager mCacheManager;
	private DataBaseHelper mDataBaseHelper;
	private String[] mWeekDaysList;
	private TextView mJournalTextDay;
	private String[] mWeekMetricsList;
	private TextView mTxtViewUnitLabel;
	private int mUnit;

	/**
	 * Counts onItemSelected calls so the first one can be skipped; a Spinner reports its initial
	 * selection once it is laid out, before the user picks anything.
	 */
	private int mSpinnerCounterChecker;

	private ImageButton mWeekBeforeButton;
	private ImageButton mWeekAfterButton;

	private SharedPreferences mSettings;

	private User mCurrentUser;

	/**
	 * Any date inside the week on screen. While it is null, the navigation clicks do nothing and
	 * the background load returns false without drawing.
	 */
	private DateTime mCurrentWeekDate;

	private JournalMetrics mCurrentMetricType;

	private int mUserIndex;

	/**
	 * Values for the selected metric, built from mListOfWorkouts; updateGraphicData hands them to
	 * the bar view with their maximum as the scale.
	 */
	private ArrayList<Double> mGraphicValues = new ArrayList<Double>();
	private Dao<User, Integer> mUserDao;

	private DateTimeFormatter mDateTimeFormatter;
	/**
	 * Workouts of the shown week grouped in inner lists; assignCurrentDate reads the first workout
	 * of the first non-empty inner list.
	 */
	private List<List<Workout>> mListOfWorkouts;
	private JournalWeekOperations mJournalWeekOperations;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mCacheManager = ((TC200) getActivity().getApplication())
				.getCacheManager();

		// init current week workouts list
		mListOfWorkouts = new ArrayList<>();
		// Instantiate database helper connection once
		mDataBaseHelper = mCacheManager.getDBHelper();

		// Formats the first day of the week for the label set in setCurrentWeekTextView.
		mDateTimeFormatter = DateTimeFormat.forPattern(getString(R.string.journal_date_format_alternative));

		mSpinnerCounterChecker = 0;
		// Must run before getCurrentUser, which queries by mUserIndex, and before the helper
		// below, which receives mUnit and mCurrentUser.
		getSharedPreferences();
		getCurrentUser();
		mJournalWeekOperations = new JournalWeekOperations(mDataBaseHelper, mCurrentUser, mUnit);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Register syncDataFinishedReceiver to receive messages.
		registerBroadcastReceivers();
	}

	/**
	 * Register a broadcast receivers to catch broadcast intents
	 */
	private void registerBroadcastReceivers() {
		// Registered in onResume and removed in onPause, so sync broadcasts are handled only while
		// the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
				.registerReceiver(syncDataFinishedReceiver,
						new IntentFilter(Constants.SYNC_FINISHED));
	}
	
	@Override
	public void onPause() {
	    super.onPause();
        // Unregister since the fragment is not visible
	    unregisterBroadcastReceivers();
	}

    /**
     * Unregister receivers from receiving broadcasting intents
     */
	private void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .unregisterReceiver(syncDataFinishedReceiver);
    }

	/**
	 * Retrieve preferences from Android Shared Preferences
	 */
	private void getSharedPreferences() {
		mSettings = getActivity().getSharedPreferences(
				"TREAD_CLIMBER_PREFERENCES", 0);
		// -1 is used when no index is stored; getCurrentUser then queries with -1.
		mUserIndex = mSettings.getInt("USER_INDEX", -1);
		// 0 selects the miles and mph labels in the distance and speed metrics; any other value
		// selects kilometers and kph.
		mUnit = mSettings.getInt("UNITS_SETTINGS", 0);
	}

	/**
	 * Get current user
	 */
	private void getCurrentUser() {
		try {
			mUserDao = mDataBaseHelper.getNewUserDao();
			List<User> usersList = mUserDao.queryBuilder().where()
					.eq(User.USER_INDEX, mUserIndex).query();
			// If no row matches, mCurrentUser keeps its prior value, which is null on first
			// creation.
			if (usersList.size() > 0) {
				// Only the first matching user is used when several share the index.
				mCurrentUser = usersList.get(0);
			}
		} catch (SQLException e) {
			// On a query failure the error is only printed, and the helper is then built with
			// whatever mCurrentUser holds.
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_journal_week, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initMetricsSpinner(view);
		initUnitLabelView(view);
		initBarViewXWeekComponent(view);
		initCalendarButtons(view);
		// Get the most recent workout date
        mCurrentWeekDate = mJournalWeekOperations.getMostRecentWorkoutDate();
		new GetMostRecentWorkouts().execute();
	}

	/**
	 * Initialize Spinner
	 *
	 * @param view
	 */
	private void initMetricsSpinner(View view) {
		Spinner spin = (Spinner) view.findViewById(R.id.spinner_week);
		spin.setOnItemSelectedListener(this);
		// dropdown spinner metrics
		mWeekMetricsList = getResources().getStringArray(
				R.array.journal_metrics);

		// Create array adaptor for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.custom_journal_spinner_item,
				mWeekMetricsList);

		// Drop down layout style
		dataAdapter
				.setDropDownViewResource(R.layout.custom_journal_drop_down_item);

		// attaching data adapter to spinner
		spin.setAdapter(dataAdapter);
		// Default metric, in step with the hrs/min label that initUnitLabelView sets.
		mCurrentMetricType = JournalMetrics.ELAPSED_TIME;
	}

	private void initUnitLabelView(View rootView) {
		mTxtViewUnitLabel = (TextView) rootView.findViewById(R.id.text_view_units_label);
		mTxtViewUnitLabel.setVisibility(View.VISIBLE);
		
		mTxtViewUnitLabel.setText(getString(R.string.unit_label_hrs_min));
	}	
	
	private void initBarViewXWeekComponent(View view) {
		mWeekDaysList = getResources().getStringArray(R.array.journal_week_days);
		ArrayList<String> strList = new ArrayList<String>(Arrays.asList(mWeekDaysList)); 
		mBarViewXWeek = (VerticalWeekBarView) view.findViewById(R.id.bar_view_week);
		mBarViewXWeek.setBottomTextList(strList);
		mJournalTextDay = (TextView) view.findViewById(R.id.journal_txt_day);
	}

	private void initCalendarButtons(View view) {
		mWeekBeforeButton = (ImageButton) view.findViewById(R.id.journal_btn_week_before);
		mWeekAfterButton = (ImageButton) view.findViewById(R.id.journal_btn_week_after);

		mWeekBeforeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // The date is null until a most recent workout date is found, so clicks before
			    // that are ignored.
			    if (mCurrentWeekDate != null)
			        getWorkoutsFromWeekBefore();
			}
		});

		mWeekAfterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    if (mCurrentWeekDate != null)
			        getWorkoutsFromWeekAfter();
			}
		});
	}

	/**
	 * Called from doInBackground, so it runs off the UI thread and replaces mListOfWorkouts there;
	 * false tells onPostExecute not to draw.
	 */
	private boolean getMostRecentWorkoutsSortedByDay() {
        boolean result = false;
		if (mCurrentWeekDate != null) {
		    // Get the workouts of the current week sorted by day
		    mListOfWorkouts = new ArrayList<>(mJournalWeekOperations.getWorkoutsFromWeekSortedByDay(mCurrentWeekDate));
            result = true;
		}
        return result;
	}

	private void getWorkoutsFromWeekBefore() {
		List<List<Workout>> workouts = new ArrayList<>(mJournalWeekOperations.getWorkoutsFromPreviousWeeks(mCurrentWeekDate));
		// An empty result means no earlier week was found. The list, date and graph then stay on
		// the current week.
		if (workouts.size() > 0) {
			mListOfWorkouts = workouts;
			// Must be set before setGraphicCurrentWeekInfo, which formats this date and checks
			// neighbouring weeks from it.
			mCurrentWeekDate = assignCurrentDate();
			setGraphicCurrentWeekInfo();
		}
	}

	private void getWorkoutsFromWeekAfter() {
		// Same as the previous-week case: an empty result leaves the current week, date and graph
		// as they are.
		List<List<Workout>> workouts = new ArrayList<>(mJournalWeekOperations.getWorkoutsFromNextWeeks(mCurrentWeekDate));
		if (workouts.size() > 0) {
			mListOfWorkouts = workouts;
			mCurrentWeekDate = assignCurrentDate();
			setGraphicCurrentWeekInfo();
		}
	}

	/**
	 * Returns the date of the first workout in the first non-empty day list, or null when all are
	 * empty. For example, day lists [], [w1, w2], [w3] give w1's date.
	 */
	private DateTime assignCurrentDate() {
		DateTime currentDate = null;
		for (List<Workout> workoutList : mListOfWorkouts) {
			if (workoutList.size() > 0) {
				currentDate = workoutList.get(0).getmWorkoutDate();
				break;
			}
		}
		return currentDate;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long id) {
		mSpinnerCounterChecker += 1;
		// First call (count 1) is the initial selection and is ignored; a user pick such as
		// Calories makes the count 2 and is handled.
		if (mSpinnerCounterChecker > 1) {

			// Spinner positions are matched against JournalMetrics.toInt(), so the order of
			// R.array.journal_metrics must match those numbers. An unmatched position changes
			// nothing but still redraws the old values.
			if (position == JournalMetrics.ELAPSED_TIME.toInt()) {
				setElapsedTimeMetric();
			} else if (position == JournalMetrics.CALORIES.toInt()) {
				setCaloriesMetric();
			} else if (position == JournalMetrics.DISTANCE.toInt()) {
				setDistanceMetric();
			} else if (position == JournalMetrics.AV_HEART_RATE.toInt()) {
				setAvgHeartRateMetric();
			} else if (position == JournalMetrics.AV_CALORIE.toInt()) {
				setAvgCalorieMetric();
			} else if (position == JournalMetrics.AV_SPEED.toInt()) {
				setAvgSpeedMetric();
			} else if (position == JournalMetrics.BEST_FITNESS_SCORE.toInt()) {
				setFitnessScoreMetric();
			} else if (position == JournalMetrics.AVG_FITNESS_SCORE.toInt()) {
				setAvgFitnessScoreMetric();
			}

			updateGraphicData();
		}
	}

	private void setElapsedTimeMetric() {
		mCurrentMetricType = JournalMetrics.ELAPSED_TIME;
		// Each metric setter recomputes values from the current week list, so switching metric
		// needs no new query.
		mGraphicValues = mJournalWeekOperations.getWorkoutsValuesByDay(JournalMetrics.ELAPSED_TIME.toInt(), mListOfWorkouts);
		
		mTxtViewUnitLabel.setVisibility(View.VISIBLE);
		mTxtViewUnitLabel.setText(getString(R.string.unit_label_hrs_min));		
	
	}

	private void setCaloriesMetric() {
		mCurrentMetricType = JournalMetrics.CALORIES;
		mGraphicValues = mJournalWeekOperations.getWorkoutsValuesByDay(JournalMetrics.CALORIES.toInt(), mListOfWorkouts);
		
		// Metrics without a unit hide the label instead of clearing its text.
		mTxtViewUnitLabel.setVisibility(View.GONE);
		
	}

	private void setDistanceMetric() {
		mCurrentMetricType = JournalMetrics.DISTANCE;
		mGraphicValues = mJournalWeekOperations.getWorkoutsValuesByDay(JournalMetrics.DISTANCE.toInt(), mListOfWorkouts);
		
		mTxtViewUnitLabel.setVisibility(View.VISIBLE);
		// Same unit rule as in setAvgSpeedMetric: 0 means miles, anything else kilometers.
		if(mUnit == 0){
			mTxtViewUnitLabel.setText(getString(R.string.unit_label_miles));
		}else{
			mTxtViewUnitLabel.setText(getString(R.string.unit_label_kilometers));
		}
		
	}

	private void setAvgHeartRateMetric() {
		mCurrentMetricType = JournalMetrics.AV_HEART_RATE;
		mGraphicValues = mJournalWeekOperations.getWorkoutsValuesByDay(JournalMetrics.AV_HEART_RATE.toInt(), mListOfWorkouts);
		
		
		mTxtViewUnitLabel.setVisibility(View.GONE);
	}

	private void setAvgCalorieMetric() {
		mCurrentMetricType = JournalMetrics.AV_CALORIE;
		mGraphicValues = mJournalWeekOperations.getWorkoutsValuesByDay(JournalMetrics.AV_CALORIE.toInt(), mListOfWorkouts);
		
		
		mTxtViewUnitLabel.setVisibility(View.GONE);
	}

	private void setAvgSpeedMetric() {
		mCurrentMetricType = JournalMetrics.AV_SPEED;
		mGraphicValues = mJournalWeekOperations.getWorkoutsValuesByDay(JournalMetrics.AV_SPEED.toInt(), mListOfWorkouts);
		
		
		mTxtViewUnitLabel.setVisibility(View.VISIBLE);
		if(mUnit == 0){
			mTxtViewUnitLabel.setText(getString(R.string.unit_label_mph));
		}else{
			mTxtViewUnitLabel.setText(getString(R.string.unit_label_kph));
		}
		
	}


	private void setFitnessScoreMetric() {
		mCurrentMetricType = JournalMetrics.BEST_FITNESS_SCORE;
		mGraphicValues = mJournalWeekOperations.getWorkoutsValuesByDay(JournalMetrics.BEST_FITNESS_SCORE.toInt(), mListOfWorkouts);
		
		
		mTxtViewUnitLabel.setVisibility(View.GONE);
	}

	private void setAvgFitnessScoreMetric() {
		mCurrentMetricType = JournalMetrics.AVG_FITNESS_SCORE;
		mGraphicValues = mJournalWeekOperations.getWorkoutsValuesByDay(JournalMetrics.AVG_FITNESS_SCORE.toInt(), mListOfWorkouts);
		
		
		mTxtViewUnitLabel.setVisibility(View.GONE);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	public void setGraphicCurrentWeekInfo() {
		// Uses the metric already selected, so moving between weeks keeps the user's metric
		// choice.
		mGraphicValues = mJournalWeekOperations.getWorkoutsValuesByDay(mCurrentMetricType.toInt(), mListOfWorkouts);

		setCurrentWeekTextView();
		// Both arrow buttons are enabled or disabled from the new date, so the user cannot step
		// past the first or last week with workouts.
		checkIfAreWorkoutsAvailableForPreviousWeeks();
		checkIfAreWorkoutsAvailableForNextWeeks();

		updateGraphicData();
	}

	private void setCurrentWeekTextView() {
		// Shows the week's first day, not mCurrentWeekDate itself, which may fall on any day of
		// that week.
		mJournalTextDay.setText(getString(R.string.journal_date_week,
				DateUtil.getFirstDayOfWeek(mCurrentWeekDate).toString(mDateTimeFormatter)));
	}

	/**
	 * Check if there are workouts in the previous weeks
	 */
	private void checkIfAreWorkoutsAvailableForPreviousWeeks() {
		if (mJournalWeekOperations.areWorkoutsAvailableForPreviousWeeks(mCurrentWeekDate)) {
			// The enabled flag and the icon are switched together so the arrow's look matches
			// whether it reacts to clicks.
			mWeekBeforeButton.setEnabled(true);
			mWeekBeforeButton.setImageResource(R.drawable.ic_button_left_active);
		} else {
			mWeekBeforeButton.setEnabled(false);
			mWeekBeforeButton.setImageResource(R.drawable.ic_button_left_disabled);
		}
	}

	/**
	 * Check if there are workouts available for the next weeks
	 */
	private void checkIfAreWorkoutsAvailableForNextWeeks() {
		if (mJournalWeekOperations.areWorkoutsAvailableForNextWeeks(mCurrentWeekDate)) {
			mWeekAfterButton.setImageResource(R.drawable.ic_button_right_active);
			mWeekAfterButton.setEnabled(true);
		} else {
			mWeekAfterButton.setEnabled(false);
			mWeekAfterButton.setImageResource(R.drawable.ic_button_right_disabled);
		}
	}

	public void updateGraphicData() {
		// Show values as time only for the elapsed time metric
		mBarViewXWeek.setIsTime(false);
		// Resetting to false first means that leaving ELAPSED_TIME turns time formatting off
		// again.
		if (mCurrentMetricType == JournalMetrics.ELAPSED_TIME)
			mBarViewXWeek.setIsTime(true);
		// An empty list would make Collections.max throw NoSuchElementException, so the graph
		// keeps its previous data instead.
		if (mGraphicValues.size() > 0)
			mBarViewXWeek.setDataList(mGraphicValues, Collections.max(mGraphicValues));
	}

    /**
     * doInBackground only queries the database. The view updates happen in onPostExecute on the UI
     * thread, and only when a most recent workout date existed and the fragment is still added.
     */
    private class GetMostRecentWorkouts extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // The database query runs here, off the UI thread; no views are touched until
            // onPostExecute.
            return getMostRecentWorkoutsSortedByDay();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A fragment the user has left draws nothing; getString needs it attached.
            if (result && isAdded())
                setGraphicCurrentWeekInfo();
        }

    }

    /**
     * Receives message when the sync data has finished
     */
    public BroadcastReceiver syncDataFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so this date query runs there.
            // The reload then follows the same path as onViewCreated.
            mCurrentWeekDate = mJournalWeekOperations.getMostRecentWorkoutDate();
            new GetMostRecentWorkouts().execute();
        }
    };

}
