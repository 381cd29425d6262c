/*
 * Fills the back of the home screen's last-workout card with this week's workout frequency, using
 * one of two layouts picked by a goals preference. onCreate reads preferences, builds the DAO
 * helpers and looks up the current user, and onCreateView and the sync receiver both rely on that
 * state. With goals on, the week's workout count is compared with this week's WORKOUTS_PER_WEEK
 * goal and shown as a circle percentage plus a met, exceeded or not-met message. With goals off,
 * only the count and the last workout's date appear. Between onResume and onPause, a sync-finished
 * broadcast reloads the data when the newest workout differs from the one captured in
 * onCreateView.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.dataaccess.GoalsDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.WorkoutDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.GoalType;
import com.talrenix.treadclimber.android.model.TrainingGoal;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.Util;
import com.talrenix.treadclimber.android.view.CircleDisplay;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LastWorkoutFrequencyFragment extends Fragment {
    /**
     * Handles each SYNC_FINISHED local broadcast while the fragment is resumed. It queries the
     * newest workout again and refreshes the card only when areNewWorkoutsAvailable reports a
     * change from mLastWorkout.
     */
    public BroadcastReceiver syncDataFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Workout lastWorkout = mWorkoutDaoHelper.getLastWorkout();
            if (areNewWorkoutsAvailable(lastWorkout)) {
                loadDataAfterSyncIsFinished(lastWorkout);
            }
        }
    };
    /**
     * Newest workout as of onCreateView, or null when none is stored; it is the baseline the
     * receiver compares against, and the receiver does not update it.
     */
    private Workout mLastWorkout;
    private CacheManager mCacheManager;
    private DataBaseHelper mDataBaseHelper;
    private Dao<Workout, Integer> mWorkoutDao;
    private Dao<TrainingGoal, Integer> mTrainingGoalsDao;
    private WorkoutDaoHelper mWorkoutDaoHelper;
    private GoalsDaoHelper mGoalsDaoHelper;
    private User mCurrentUser;
    private SharedPreferences mSettings;
    /**
     * Falls back to -1 when the preference is missing; getCurrentUser queries with whatever value
     * ends up here.
     */
    private int mUserIndex;
    /**
     * Read only in onCreate. It picks both the layout onCreateView fills and the refresh path the
     * receiver takes, so the views a refresh writes to are the ones that were looked up. A changed
     * preference only takes effect in a new fragment instance.
     */
    private boolean mGoalsEnabled;
    private LinearLayout mFrequencyMiddleValuesContainer;
    private LinearLayout mGeneralMiddleValuesContainer;
    private TextView mTxtViewDate;
    private TextView mTxtViewDescription;
    private TextView mTxtViewFrequencyGoalWorkouts;
    private TextView mTxtViewFrequencyWeekWorkouts;
    private TextView mTxtViewBottomTitle;
    private CircleDisplay mCircleGraphicDisplay;
    private ImageView mImgViewReturnArrow;
    private DateTimeFormatter mDateFormatter;
    private TextView mTxtViewAlternativeLayoutDate;
    private TextView mTxtViewAlternativeLayoutWorkoutsValue;
    private ImageView mImgViewAlternativeReturnArrow;

    public LastWorkoutFrequencyFragment() {
    }

    /**
     * The arguments Bundle is empty, and nothing in this class reads it.
     */
    public static LastWorkoutFrequencyFragment newInstance() {
        LastWorkoutFrequencyFragment fragment = new LastWorkoutFrequencyFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: getCurrentUser needs mUserIndex from the preferences and mDataBaseHelper
        // from initDatabaseComponents.
        getSharedPreferences();
        initDatabaseComponents();
        getCurrentUser();
        mDateFormatter = DateTimeFormat.forPattern(getString(R.string.home_card_date_format));
    }

    private void getSharedPreferences() {
        mSettings = getActivity().getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        mUserIndex = mSettings.getInt("USER_INDEX", -1);
        mGoalsEnabled = mSettings.getBoolean("GOALS_ENABLED", false);
    }

    private void initDatabaseComponents() {
        // Requires the application object to be a TC200; any other type makes this cast throw
        // ClassCastException.
        mCacheManager = ((TC200) getActivity().getApplication()).getCacheManager();
        mDataBaseHelper = mCacheManager.getDBHelper();
        try {
            mWorkoutDao = mDataBaseHelper.getNewWorkoutDao();
            mTrainingGoalsDao = mDataBaseHelper.getNewTrainingGoalsDao();
            mWorkoutDaoHelper = new WorkoutDaoHelper(mWorkoutDao);
            mGoalsDaoHelper = new GoalsDaoHelper(mTrainingGoalsDao);

        } catch (SQLException e) {
            // On SQLException only the stack trace is printed; any field not yet assigned keeps
            // its null value.
            e.printStackTrace();
        }
    }

    private void getCurrentUser() {
        try {
            Dao<User, Integer> userDao = mDataBaseHelper.getNewUserDao();
            // Only the first user whose USER_INDEX matches is used. With no match, mCurrentUser
            // stays null, and that null is what loadGoalData passes to the goal lookup.
            List<User> usersList = userDao.queryBuilder().where().eq(User.USER_INDEX, mUserIndex).query();

            if (usersList.size() > 0) {
                mCurrentUser = usersList.get(0);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_last_workout_frequency, container, false);

        // Captured once here and handed to whichever layout method runs; it also becomes the
        // receiver's comparison baseline.
        mLastWorkout = mWorkoutDaoHelper.getLastWorkout();

        if (mGoalsEnabled) {
            loadLayoutWhenGoalsEnabled(rootView, mLastWorkout);
        } else {
            loadLayoutWhenGoalsDisabled(rootView, mLastWorkout);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so sync broadcasts are only handled while the
        // fragment is in the foreground.
        registerBroadcastReceivers();
    }

    private void registerBroadcastReceivers() {
        LocalBroadcastManager
                .getInstance(getActivity().getApplicationContext())
                .registerReceiver(syncDataFinishedReceiver, new IntentFilter(Constants.SYNC_FINISHED));

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcastReceivers();
    }

    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager
                .getInstance(getActivity().getApplicationContext())
                .unregisterReceiver(syncDataFinishedReceiver);
    }

    private boolean areNewWorkoutsAvailable(Workout lastWorkout) {
        // True when no workout was known before and one exists now, or when both exist and their
        // ids differ. For example, a stored id of 7 against a fresh id of 9 gives true. A fresh
        // null gives false, so the card is never refreshed to an empty state.
        return mLastWorkout == null && lastWorkout != null || (mLastWorkout != null && lastWorkout != null && (mLastWorkout.getmId() != lastWorkout.getmId()));
    }

    /**
     * Uses the same mGoalsEnabled flag that chose the layout in onCreateView, so only views that
     * were actually looked up are written to.
     */
    private void loadDataAfterSyncIsFinished(Workout lastWorkout) {
        if (mGoalsEnabled) {
            loadGoalData(lastWorkout);
        } else {
            loadDataWhenGoalsDisabled(lastWorkout);
        }
    }

    private void loadLayoutWhenGoalsEnabled(View rootView, Workout lastWorkout) {
        mFrequencyMiddleValuesContainer = (LinearLayout)
                rootView.findViewById(R.id.last_workout_middle_frequency_values_container);
        mGeneralMiddleValuesContainer = (LinearLayout)
                rootView.findViewById(R.id.last_workout_middle_values_container);

        mTxtViewFrequencyGoalWorkouts = (TextView)
                rootView.findViewById(R.id.text_view_frequency_goal_workouts);
        mTxtViewFrequencyWeekWorkouts = (TextView)
                rootView.findViewById(R.id.text_view_frequency_week_workouts);
        mTxtViewDate = (TextView)
                rootView.findViewById(R.id.text_view_last_workout_date);
        mTxtViewDescription = (TextView)
                rootView.findViewById(R.id.text_view_last_workout_description);
        mTxtViewBottomTitle = (TextView)
                rootView.findViewById(R.id.text_view_last_workout_bottom_title);
        mImgViewReturnArrow = (ImageView)
                rootView.findViewById(R.id.image_view_return_arrow);

        mImgViewReturnArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow is disabled before the back navigation, so a second tap during the
                // transition cannot trigger a second back press.
                disableFlipArrowClickEvent();

                getActivity().onBackPressed();
            }
        });

        // Both containers and both frequency blocks are toggled explicitly, so only the
        // goals-enabled views are visible, whatever the layout file's defaults are.
        mFrequencyMiddleValuesContainer.setVisibility(View.VISIBLE);
        mGeneralMiddleValuesContainer.setVisibility(View.GONE);
        rootView.findViewById(R.id.frequency_layout_for_goals_enabled).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.frequency_layout_for_goals_disabled).setVisibility(View.GONE);

        // Must run before loadGoalData, because setGraphicValue draws on mCircleGraphicDisplay.
        initCircleGraphicDisplay(rootView);

        loadGoalData(lastWorkout);
    }

    private void disableFlipArrowClickEvent() {
        mImgViewReturnArrow.setEnabled(false);
        mImgViewReturnArrow.setClickable(false);
    }

    private void initCircleGraphicDisplay(View root) {
        mCircleGraphicDisplay = (CircleDisplay) root.findViewById(R.id.circle_graphic_display);
        Util.initCustomCircleDisplayGraphic(
                getActivity(),
                mCircleGraphicDisplay,
                getResources().getColor(R.color.frequency_circle_graphic_color),
                getResources().getColor(R.color.last_workout_card_color),
                getResources().getColor(R.color.white),
                getResources().getInteger(R.integer.circle_graphic_text_size),
                getResources().getInteger(R.integer.circle_graphic_width_percentage));
    }

    private void loadGoalData(Workout lastWorkout) {
        mTxtViewBottomTitle.setText(getString(R.string.home_card_back_last_workout_bottom_frequency_title));
        // Looks up the current user's WORKOUTS_PER_WEEK goal for the week that contains the
        // present moment.
        TrainingGoal workoutsNumberGoal = mGoalsDaoHelper.getGoalFromSpecificWeek(mCurrentUser, new DateTime(), GoalType.WORKOUTS_PER_WEEK);
        if (workoutsNumberGoal != null) {
            int workoutsFromCurrentWeek = getWorkoutsAmountFromCurrentWeek();

            setGraphicValue(workoutsNumberGoal, workoutsFromCurrentWeek);
            setDescription(workoutsNumberGoal);
            setDate(lastWorkout);
            // The goal value is converted to int here and in setGraphicValue; the circle,
            // description, date and message all use the same week's count.
            setGoalsMessages(Integer.valueOf(workoutsNumberGoal.getmGoalValue()), workoutsFromCurrentWeek);
        } else {
            // Without a goal, only the description and the goal text change; the circle, the date
            // and the week-count line keep whatever they already showed.
            setDataWhenGoalNotAvailable();
        }
    }

    private void setDataWhenGoalNotAvailable() {
        mTxtViewDescription.setText(getString(R.string.home_card_goal_not_available));
        mTxtViewFrequencyGoalWorkouts.setText(getString(R.string.home_card_goal_not_available));
    }

    /**
     * The checks run in order: equal counts as met, greater as exceeded, anything else as not met.
     * With a goal of 4, a count of 4 is met, 6 is exceeded by 2, and 1 shows 1 done and 3
     * remaining.
     */
    private void setGoalsMessages(int workoutsNumberGoal, int workoutsFromCurrentWeek) {
        if (userMetWorkoutNumberGoal(workoutsNumberGoal, workoutsFromCurrentWeek)) {
            setMetGoalMessage();
        } else if (userExceededWorkoutNumberGoal(workoutsNumberGoal, workoutsFromCurrentWeek)) {
            setExceededGoalMessage(workoutsNumberGoal, workoutsFromCurrentWeek);
        } else {
            setNotMetGoalMessage(workoutsNumberGoal, workoutsFromCurrentWeek);
        }
    }

    private void setMetGoalMessage() {
        // Hidden in the met and exceeded states; setNotMetGoalMessage makes it visible again,
        // which matters when a refresh moves between states.
        mTxtViewFrequencyWeekWorkouts.setVisibility(View.GONE);
        mTxtViewFrequencyGoalWorkouts
                .setText(getString(R.string.home_card_back_last_workout_frequency_meet_goal));
    }

    private void setExceededGoalMessage(int workoutsNumberGoal, int workoutsFromCurrentWeek) {
        mTxtViewFrequencyWeekWorkouts.setVisibility(View.GONE);
        // The difference is always positive here, because this path is reached only when the count
        // is above the goal.
        mTxtViewFrequencyGoalWorkouts.setText(getString(R.string.home_card_back_last_workout_frequency_exceeded_goal,
                workoutsFromCurrentWeek - workoutsNumberGoal));
    }

    private void setNotMetGoalMessage(int workoutsNumberGoal, int workoutsFromCurrentWeek) {
        mTxtViewFrequencyWeekWorkouts.setVisibility(View.VISIBLE);
        mTxtViewFrequencyWeekWorkouts.setText(getString(
                R.string.home_card_back_last_workout_frequency_not_meet_goal_1,
                workoutsFromCurrentWeek));

        mTxtViewFrequencyGoalWorkouts.setText(getString(
                R.string.home_card_back_last_workout_frequency_not_meet_goal_2,
                workoutsNumberGoal - workoutsFromCurrentWeek));
    }

    private boolean userMetWorkoutNumberGoal(int workoutsNumberGoal, int workoutsFromCurrentWeek) {
        return workoutsFromCurrentWeek == workoutsNumberGoal;
    }

    private boolean userExceededWorkoutNumberGoal(int workoutsNumberGoal, int workoutsFromCurrentWeek) {
        return workoutsFromCurrentWeek > workoutsNumberGoal;
    }

    private void setGraphicValue(TrainingGoal workoutsNumberGoal, int workoutsFromCurrentWeek) {
        float percentage = getPercentage(workoutsFromCurrentWeek, Integer.valueOf(workoutsNumberGoal.getmGoalValue()));
        // The percentage can go past 100 when the goal is exceeded. For example, 6 workouts
        // against a goal of 4 gives 150, drawn against the total value from resources.
        mCircleGraphicDisplay.showValue(percentage, getResources().getInteger(R.integer.circle_graphic_total_value), true);
    }

    private void setDescription(TrainingGoal workoutsNumberGoal) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getString(R.string.home_card_back_last_workout_goal_period_description)).append(Constants.EMPTY_SPACE);
        // Shows the goal's start date in the same format as the workout dates.
        stringBuilder.append(workoutsNumberGoal.getmStartDate().toString(mDateFormatter));

        mTxtViewDescription.setText(stringBuilder);
    }

    private void setDate(Workout lastWorkout) {
        if (lastWorkout != null) {
            mTxtViewDate.setText(lastWorkout.getmWorkoutDate().toString(mDateFormatter));
        } else {
            mTxtViewDate.setText(getString(R.string.home_card_back_last_workout_no_date));
        }
    }

    private int getWorkoutsAmountFromCurrentWeek() {
        // Counts the workouts in the week that contains the current time by taking the size of the
        // full list the helper returns.
        return mWorkoutDaoHelper.getWorkoutsFromSpecificWeek(new DateTime()).size();
    }

    private float getPercentage(int firstValue, int secondValue) {
        //casteo el segundo valor a double para poder obtener un valor decimal luego de hacer la division
        double doubleSecondValue = Double.valueOf(secondValue);
        // With 3 workouts and a goal of 4, this computes 3 / 4.0 = 0.75 and scales it to 75.0.
        float percentage = (float) (firstValue / doubleSecondValue) * 100;

        return percentage;
    }

    private void loadLayoutWhenGoalsDisabled(View rootView, Workout lastWorkout) {
        // Mirrors the goals-enabled setup: the goals block is hidden and the simpler block with
        // its own date, count and arrow is shown.
        rootView.findViewById(R.id.frequency_layout_for_goals_enabled).setVisibility(View.GONE);
        rootView.findViewById(R.id.frequency_layout_for_goals_disabled).setVisibility(View.VISIBLE);

        mTxtViewAlternativeLayoutDate = (TextView) rootView.findViewById(R.id.text_view_last_workout_frequency_date);
        mTxtViewAlternativeLayoutWorkoutsValue = (TextView) rootView.findViewById(R.id.text_view_frequency_value);
        mImgViewAlternativeReturnArrow = (ImageView) rootView.findViewById(R.id.image_view_goals_disabled_frequency_return_arrow);

        mImgViewAlternativeReturnArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableAlternativeFlipArrowClickEvent();

                getActivity().onBackPressed();
            }
        });

        // Fills the views right away, the same way a later sync refresh does.
        loadDataWhenGoalsDisabled(lastWorkout);

    }


    private void disableAlternativeFlipArrowClickEvent() {
        mImgViewAlternativeReturnArrow.setEnabled(false);
        mImgViewAlternativeReturnArrow.setClickable(false);
    }

    /**
     * The views exist only if loadLayoutWhenGoalsDisabled ran. The caller picks this path with the
     * same mGoalsEnabled flag that chose the layout. A sync refresh updates the week's count too.
     */
    private void loadDataWhenGoalsDisabled(Workout lastWorkout) {
        int workoutsFromThisWeek = getWorkoutsAmountFromCurrentWeek();
        mTxtViewAlternativeLayoutWorkoutsValue.setText(String.valueOf(workoutsFromThisWeek));

        // With no stored workout, the date view shows the no-date string rather than being left
        // blank.
        if (lastWorkout != null) {
            mTxtViewAlternativeLayoutDate.setText(lastWorkout.getmWorkoutDate().toString(mDateFormatter));
        } else {
            mTxtViewAlternativeLayoutDate.setText(getString(R.string.home_card_back_last_workout_no_date));
        }
    }
}
