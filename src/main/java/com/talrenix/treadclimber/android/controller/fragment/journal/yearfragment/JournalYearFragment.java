/*
 * Shows one year of the current user's workouts as a monthly bar chart for one chosen metric.
 * onCreate reads the stored user index and unit, loads the matching user and builds a
 * JournalYearOperations that does all querying and aggregation. onViewCreated wires up the
 * spinner, unit label, chart and year buttons, then picks the most recent workout's date and loads
 * that year on a background task before drawing it. The year buttons and a local sync-finished
 * broadcast reload the months and redraw. A spinner change recomputes values for the months
 * already loaded. All paths share mCurrentYearDate, mListOfWorkouts, mCurrentMetricType and
 * mGraphicValues.
 */
package com.talrenix.treadclimber.android.controller.fragment.journal.yearfragment;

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
import com.talrenix.treadclimber.android.view.graphics.VerticalYearBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class JournalYearFragment extends Fragment implements AdapterView.OnItemSelectedListener{

    private JournalMetrics mCurrentMetricType;
    private String[] mWeekMetricsList;
    private String[] mYearMonthsList;
    private ArrayList<Double> mGraphicValues;
    /**
     * Counts every spinner selection callback so that onItemSelected can skip the first one.
     */
    private int mSpinnerCounterChecker;
    private VerticalYearBarView mBarViewXYear;

    private CacheManager mCacheManager;
    private DataBaseHelper mDataBaseHelper;
    private Dao<User, Integer> mUserDao;
    private SharedPreferences mSettings;
    private User mCurrentUser;
    private int mUserIndex;
    private int mUnit;
    private TextView mTxtViewUnitLabel;
    /**
     * Stays null while no workout date is known; the year buttons and the background load then do
     * nothing.
     */
    private DateTime mCurrentYearDate;
    /**
     * Month groups for the shown year, as returned by JournalYearOperations; assignCurrentDate
     * scans them in order and the chart values are computed from them.
     */
    private List<List<Workout>> mListOfWorkouts;
    private ImageButton mYearBeforeButton;
    private ImageButton mYearAfterButton;
    private TextView journalTextYear;
    private JournalYearOperations mJournalYearOperations;

    /**
     * mGraphicValues starts empty, so updateGraphicData before any load leaves the chart untouched
     * instead of failing.
     */
    public JournalYearFragment(){
        mGraphicValues = new ArrayList<Double>();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getCurrentUser and before JournalYearOperations is built, because both
        // use mUserIndex and mUnit read here.
        getSharedPreferences();

        mCacheManager = ((TC200) getActivity().getApplication()).getCacheManager();
        mDataBaseHelper = mCacheManager.getDBHelper();

        mListOfWorkouts = new ArrayList<List<Workout>>();

        mSpinnerCounterChecker = 0;

        getCurrentUser();

        mJournalYearOperations = new JournalYearOperations(mDataBaseHelper, mCurrentUser, mUnit);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so sync broadcasts are handled only while the
        // fragment is resumed.
        registerBroadcastReceivers();
    }

    private void registerBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(syncDataFinishedReceiver, new IntentFilter(Constants.SYNC_FINISHED));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcastReceivers();
    }

    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(syncDataFinishedReceiver);
    }

    private void getSharedPreferences() {

        mSettings = getActivity().getSharedPreferences("TREAD_CLIMBER_PREFERENCES",
                Context.MODE_PRIVATE);
        // When no index is stored, -1 is used in the user query as it is.
        mUserIndex = mSettings.getInt("USER_INDEX", -1);
        // Defaults to 0, which the distance and speed metrics label as miles and mph; any other
        // value gives kilometers and kph.
        mUnit = mSettings.getInt("UNITS_SETTINGS", 0);
    }

    private void getCurrentUser(){
        try {
            mUserDao = mDataBaseHelper.getNewUserDao();
            List<User> usersList = mUserDao.queryBuilder().where()
                    .eq(User.USER_INDEX, mUserIndex).query();

            // If no user matches, mCurrentUser stays null and is passed as null to
            // JournalYearOperations.
            if(usersList.size() > 0) {
                mCurrentUser = usersList.get(0);
            }
        } catch (SQLException throwables) {
            // A query failure is only printed, leaving mCurrentUser null.
            throwables.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_journal_year, container, false);

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initMetricsSpinner(view);
        initUnitLabelView(view);
        initBarViewXYearComponent(view);

        initCalendarButtons(view);

        // The date is looked up on the main thread; the month query then runs in
        // GetMostRecentWorkouts, which draws nothing if this date is null.
        mCurrentYearDate = mJournalYearOperations.getMostRecentWorkoutDate();
        new GetMostRecentWorkouts().execute();
    }

    private void initMetricsSpinner(View view){
        // Elapsed time is the starting metric, matching the hrs/min label set in
        // initUnitLabelView.
        mCurrentMetricType = JournalMetrics.ELAPSED_TIME;
        Spinner mSpinner = (Spinner) view.findViewById(R.id.spinner_year);
        mSpinner.setOnItemSelectedListener(this);

        // The order of this string array must match JournalMetrics.toInt, because onItemSelected
        // compares the spinner position with those values.
        mWeekMetricsList = getResources().getStringArray(R.array.journal_metrics);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.custom_journal_spinner_item, mWeekMetricsList);

        dataAdapter.setDropDownViewResource(R.layout.custom_journal_drop_down_item);
        mSpinner.setAdapter(dataAdapter);

    }

    private void initUnitLabelView(View rootView){
        mTxtViewUnitLabel = (TextView)rootView.findViewById(R.id.text_view_units_label);
        mTxtViewUnitLabel.setVisibility(View.VISIBLE);
        mTxtViewUnitLabel.setText(getString(R.string.unit_label_hrs_min));
    }

    private void initBarViewXYearComponent(View view){
        mYearMonthsList = getResources().getStringArray(R.array.journal_year_months);
        ArrayList<String> strList = new ArrayList<String>(Arrays.asList(mYearMonthsList));

        mBarViewXYear = (VerticalYearBarView) view.findViewById(R.id.bar_view_year);
        mBarViewXYear.setBottomTextList(strList);

        journalTextYear = (TextView) view.findViewById(R.id.journal_txt_year);
    }

    private void initCalendarButtons(View view){

        mYearBeforeButton = (ImageButton) view.findViewById(R.id.journal_btn_year_before);
        mYearAfterButton = (ImageButton) view.findViewById(R.id.journal_btn_year_after);

        mYearBeforeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignores taps until a workout date has been found.
                if(mCurrentYearDate != null)
                    getWorkoutsFromYearBefore();
            }
        });

        mYearAfterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mCurrentYearDate != null)
                    getWorkoutsFromNextYear();
            }
        });
    }

    /**
     * Runs on the AsyncTask's background thread; returns false when there is no date so that
     * onPostExecute skips drawing.
     */
    private boolean getMostRecentWorkoutsSortedByMonth(){
        boolean result = false;

        if(mCurrentYearDate != null) {
            mListOfWorkouts = new ArrayList<List<Workout>>(mJournalYearOperations.getWorkoutsFromYearSortedByMonth(mCurrentYearDate));
            result = true;
        }

        return result;
    }

    private void getWorkoutsFromYearBefore(){
        mListOfWorkouts = new ArrayList<List<Workout>>(mJournalYearOperations.getWorkoutsFromPreviousYear(mCurrentYearDate));
        // If the previous year returns no month groups, the current date, label and chart stay as
        // they were.
        if(mListOfWorkouts.size()>0) {
            // The new date is the first workout of the first non-empty group; for groups [[], [w
            // on Feb 3], ...] it becomes Feb 3. The year label and both availability checks use
            // it.
            mCurrentYearDate = assignCurrentDate();
            setGraphicCurrentWeekInfo();

        }
    }

    private void getWorkoutsFromNextYear(){

        // Same flow as getWorkoutsFromYearBefore, but moving forward one year.
        mListOfWorkouts = new ArrayList<List<Workout>>(mJournalYearOperations.getWorkoutsFromNextYear(mCurrentYearDate));
        if(mListOfWorkouts.size()>0) {
            mCurrentYearDate = assignCurrentDate();
            setGraphicCurrentWeekInfo();
        }
    }

    // Date of the first workout found in the loaded months
    private DateTime assignCurrentDate(){
        DateTime currentDate = null;
        for(List<Workout> workoutList: mListOfWorkouts){
            if(workoutList.size() > 0){
                currentDate = workoutList.get(0).getmWorkoutDate();
                break;
            }
        }

        return currentDate;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // Incremented on every callback, including the one that counts as the skipped first call.
        mSpinnerCounterChecker++;

        // Ignore the selection fired when the spinner is first set up
        if(mSpinnerCounterChecker > 1) {

            if(position == JournalMetrics.ELAPSED_TIME.toInt()){
                setElapsedTimeMetric();

            } else if(position == JournalMetrics.CALORIES.toInt()) {
                setCaloriesMetric();

            } else if(position == JournalMetrics.DISTANCE.toInt()) {
                setDistanceMetric();

            } else if(position == JournalMetrics.AV_HEART_RATE.toInt()) {
                setAvgHeartRateMetric();

            } else if(position == JournalMetrics.AV_CALORIE.toInt()) {
                setAvgCalorieMetric();

            } else if(position == JournalMetrics.AV_SPEED.toInt()) {
                setAvgSpeedMetric();

            } else if(position == JournalMetrics.BEST_FITNESS_SCORE.toInt()) {
                setFitnessScoreMetric();

            } else if(position == JournalMetrics.AVG_FITNESS_SCORE.toInt()) {
                setAvgFitnessScoreMetric();

            }

            // Redraws after any branch; a position that matches no metric redraws the previous
            // values.
            updateGraphicData();
        }
    }

    private void setElapsedTimeMetric(){
        mCurrentMetricType = JournalMetrics.ELAPSED_TIME;
        // Each metric setter stores its type so that a later year change in
        // setGraphicCurrentWeekInfo recomputes the same metric.
        mGraphicValues = mJournalYearOperations.getYearArrayValuesByMonth(JournalMetrics
                .ELAPSED_TIME.toInt(), mListOfWorkouts);
        mTxtViewUnitLabel.setVisibility(View.VISIBLE);
        mTxtViewUnitLabel.setText(getString(R.string.unit_label_hrs_min));
    }

    private void setCaloriesMetric(){
        mCurrentMetricType = JournalMetrics.CALORIES;
        mGraphicValues = mJournalYearOperations.getYearArrayValuesByMonth(JournalMetrics.CALORIES
                .toInt(), mListOfWorkouts);
        mTxtViewUnitLabel.setVisibility(View.GONE);
    }

    private void setDistanceMetric(){
        mCurrentMetricType = JournalMetrics.DISTANCE;
        mGraphicValues = mJournalYearOperations.getYearArrayValuesByMonth(JournalMetrics.DISTANCE
                .toInt(), mListOfWorkouts);
        mTxtViewUnitLabel.setVisibility(View.VISIBLE);

        // mUnit 0 picks miles; every other value picks kilometers.
        if(mUnit == 0) {
            mTxtViewUnitLabel.setText(getString(R.string.unit_label_miles));
        } else{
            mTxtViewUnitLabel.setText(getString(R.string.unit_label_kilometers));
        }

    }

    private void setAvgHeartRateMetric(){
        mCurrentMetricType = JournalMetrics.AV_HEART_RATE;
        mGraphicValues = mJournalYearOperations.getYearArrayValuesByMonth(JournalMetrics
                .AV_HEART_RATE.toInt(), mListOfWorkouts);
        mTxtViewUnitLabel.setVisibility(View.GONE);
    }

    private void setAvgCalorieMetric(){
        mCurrentMetricType = JournalMetrics.AV_CALORIE;

        mGraphicValues = mJournalYearOperations.getYearArrayValuesByMonth(JournalMetrics.AV_CALORIE
                .toInt(), mListOfWorkouts);
        mTxtViewUnitLabel.setVisibility(View.GONE);
    }

    private void setAvgSpeedMetric(){
        mCurrentMetricType = JournalMetrics.AV_SPEED;
        mGraphicValues = mJournalYearOperations.getYearArrayValuesByMonth(JournalMetrics.AV_SPEED
                .toInt(), mListOfWorkouts);
        mTxtViewUnitLabel.setVisibility(View.VISIBLE);

        // Same unit rule as distance: 0 gives mph, anything else kph.
        if(mUnit == 0) {
            mTxtViewUnitLabel.setText(getString(R.string.unit_label_mph));
        } else{
            mTxtViewUnitLabel.setText(getString(R.string.unit_label_kph));
        }

    }

    private void setFitnessScoreMetric(){
        mCurrentMetricType = JournalMetrics.BEST_FITNESS_SCORE;
        mGraphicValues = mJournalYearOperations.getYearArrayValuesByMonth(JournalMetrics
                .BEST_FITNESS_SCORE.toInt(), mListOfWorkouts);
        mTxtViewUnitLabel.setVisibility(View.GONE);
    }

    private void setAvgFitnessScoreMetric(){
        mCurrentMetricType = JournalMetrics.AVG_FITNESS_SCORE;
        mGraphicValues = mJournalYearOperations.getYearArrayValuesByMonth(JournalMetrics
                .AVG_FITNESS_SCORE.toInt(), mListOfWorkouts);
        mTxtViewUnitLabel.setVisibility(View.GONE);
    }

    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Called after a new year's months are loaded. It recomputes values for the current metric,
     * then updates the year text, both button states and the chart. It needs a non-null
     * mCurrentYearDate for the year text.
     */
    public void setGraphicCurrentWeekInfo(){
        mGraphicValues = mJournalYearOperations.getYearArrayValuesByMonth(mCurrentMetricType.toInt(),
                mListOfWorkouts);
        setCurrentYearTextView();
        checkIfAreWorkoutsAvailableForPreviousYears();
        checkIfAreWorkoutsAvailableForNextYears();
        updateGraphicData();
    }

    private void setCurrentYearTextView(){
        journalTextYear.setText(String.valueOf(mCurrentYearDate.getYear()));
    }

    private void checkIfAreWorkoutsAvailableForPreviousYears(){
        // The enabled state and the icon are changed together so that a disabled arrow also looks
        // inactive.
        if(mJournalYearOperations.areWorkoutsAvailableFromPreviousYears(mCurrentYearDate)) {
            mYearBeforeButton.setEnabled(true);
            mYearBeforeButton.setImageResource(R.drawable.ic_button_left_active);
        } else{
            mYearBeforeButton.setEnabled(false);
            mYearBeforeButton.setImageResource(R.drawable.ic_button_left_disabled);
        }
    }

    private void checkIfAreWorkoutsAvailableForNextYears(){
        if(mJournalYearOperations.areWorkoutsAvailableFromNextYears(mCurrentYearDate)) {
            mYearAfterButton.setImageResource(R.drawable.ic_button_right_active);
            mYearAfterButton.setEnabled(true);
        } else{
            mYearAfterButton.setEnabled(false);
            mYearAfterButton.setImageResource(R.drawable.ic_button_right_disabled);
        }
    }

    public void updateGraphicData(){
        // Reset on every call and set true only for elapsed time, so switching to another metric
        // drops the time formatting.
        mBarViewXYear.setIsTime(false);

        if(mCurrentMetricType == JournalMetrics.ELAPSED_TIME)
            mBarViewXYear.setIsTime(true);

        // An empty list leaves the chart on its previous data. Otherwise the maximum sets the
        // scale: for [2.0, 5.5, 1.0] it passes 5.5.
        if(mGraphicValues.size() > 0)
            mBarViewXYear.setDataList(mGraphicValues, Collections.max(mGraphicValues));
    }

    /**
     * Repeats the initial load after a sync finishes: it reads the most recent date, then loads
     * and draws that year in the background.
     */
    public BroadcastReceiver syncDataFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCurrentYearDate = mJournalYearOperations.getMostRecentWorkoutDate();
            new GetMostRecentWorkouts().execute();
        }
    };

    /**
     * Only the month query runs in doInBackground; onPostExecute runs on the main thread, where
     * view updates are allowed. The String params are not read.
     */
    private class GetMostRecentWorkouts extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return getMostRecentWorkoutsSortedByMonth();
        }

        @Override
        protected void onPostExecute(Boolean flag) {
            super.onPostExecute(flag);

            // The flag is false when no workout date was found, so nothing is drawn.
            if(flag) {
                setGraphicCurrentWeekInfo();
            }
        }
    }
}
