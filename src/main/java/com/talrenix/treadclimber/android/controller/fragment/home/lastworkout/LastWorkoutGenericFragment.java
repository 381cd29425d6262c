/*
 * Shows the back face of a home-screen card about the most recent workout, either calories or time
 * depending on the type passed to newInstance. onCreate reads preferences, builds the DAO helpers
 * and looks up the current user; onCreateView then binds views, runs the card transition, fills
 * the text values and draws the circle graphic. The circle shows the last workout either as a
 * percentage of the weekly goal, when goals are enabled, or as a percentage of the previous
 * workout. While resumed, a local SYNC_FINISHED broadcast triggers a reload, but only when the
 * newest workout differs from the one stored in mLastWorkout.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.lastworkout;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.fragment.home.ResizeAnimation;
import com.talrenix.treadclimber.android.dataaccess.GoalsDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.WorkoutDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.TrainingGoal;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.DateUtil;
import com.talrenix.treadclimber.android.util.Util;
import com.talrenix.treadclimber.android.view.CircleDisplay;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LastWorkoutGenericFragment extends Fragment {

    private static final String TRANSITION_FROM_PAGER_KEY = "TRANSITION_FROM_PAGER";
    private static final String FRAGMENT_TYPE_KEY = "FRAGMENT_TYPE";

    //Fragment types
    private static final int CALORIES_BACK_CARD = 0;
    private static final int TIME_BACK_CARD = 2;

    /**
     * True when opened from the pager: the card is set to full size at once instead of being
     * animated.
     */
    private boolean mIsTransitionFromPager;

    //Fragments Views
    private ImageView mImgViewCaloriesReturnArrow;
    private TextView mTxtViewBottomTitle;
    private TextView mTxtViewDate;
    private TextView mTxtViewLeftValue;
    private TextView mTxtViewRightLabel;
    private TextView mTxtViewRightValue;
    private TextView mTxtViewDescription;
    private CardView mCardViewLastWorkout;

    //SharedPreferences Variables
    private int mUserIndex;

    //Settings
    private SharedPreferences mSettings;
    private boolean mGoalsEnabled;
    /**
     * 0 selects miles and mph texts; any other value selects kilometres and kph.
     */
    private int mUnit;

    //Animation components
    private Handler mHandler = new Handler();

    //Data Objects
    private User mCurrentUser;
    /**
     * Workout currently shown; the sync receiver compares against it to decide whether a reload is
     * needed, and loadGraphicData refreshes it.
     */
    private Workout mLastWorkout;

    //Utils
    private DateTimeFormatter mDateFormatter;
    /**
     * Stays 0, which is CALORIES_BACK_CARD, when no arguments are set; a value matching neither
     * constant loads no main data and leaves the graphic percentage at 0.
     */
    private int mFragmentType;

    //Managers and Helpers
    private CacheManager mCacheManager;

    private DataBaseHelper mDataBaseHelper;
    private WorkoutDaoHelper mWorkoutDaoHelper;
    private GoalsDaoHelper mGoalsDaoHelper;

    private Dao<Workout, Integer> mWorkoutDao;
    private Dao<TrainingGoal, Integer> mTrainingGoalsDao;

    //Circle Graphic View
    private CircleDisplay mCircleGraphicDisplay;

    /**
     * Stores both values in the arguments Bundle rather than in fields, so onCreate reads them
     * from getArguments.
     */
    public static LastWorkoutGenericFragment newInstance(final boolean isTransitionFromPager, final int fragmentType) {
        LastWorkoutGenericFragment fragment = new LastWorkoutGenericFragment();

        Bundle args = new Bundle();
        args.putBoolean(TRANSITION_FROM_PAGER_KEY, isTransitionFromPager);
        args.putInt(FRAGMENT_TYPE_KEY, fragmentType);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: preferences supply mUserIndex and the database components supply
        // mDataBaseHelper, and getCurrentUser needs both.
        getSharedPreferences();
        initDatabaseComponents();
        getCurrentUser();

        mDateFormatter = DateTimeFormat.forPattern(getString(R.string.home_card_date_format));

        if (getArguments() != null) {
            mIsTransitionFromPager = getArguments().getBoolean(TRANSITION_FROM_PAGER_KEY);
            mFragmentType = getArguments().getInt(FRAGMENT_TYPE_KEY);
        } else {
            mIsTransitionFromPager = false;
        }
    }

    private void getSharedPreferences() {
        // Falls back to -1 for the user index, false for goals and 0 (miles) for units when a key
        // is missing.
        mSettings = getActivity().getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        mUserIndex = mSettings.getInt("USER_INDEX", -1);
        mGoalsEnabled = mSettings.getBoolean("GOALS_ENABLED", false);
        mUnit = mSettings.getInt("UNITS_SETTINGS", 0);
    }

    private void initDatabaseComponents() {
        // On SQLException the stack trace is printed and the DAO and helper fields stay null.
        mCacheManager = ((TC200) getActivity().getApplication()).getCacheManager();
        mDataBaseHelper = mCacheManager.getDBHelper();

        try {
            mWorkoutDao = mDataBaseHelper.getNewWorkoutDao();
            mTrainingGoalsDao = mDataBaseHelper.getNewTrainingGoalsDao();

            mWorkoutDaoHelper = new WorkoutDaoHelper(mWorkoutDao);
            mGoalsDaoHelper = new GoalsDaoHelper(mTrainingGoalsDao);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void getCurrentUser() {
        try {
            Dao<User, Integer> userDao = mDataBaseHelper.getNewUserDao();
            // Only the first user with a matching index is kept; if none matches, or the index is
            // the default -1 with no such user, mCurrentUser stays null.
            List<User> usersList = userDao.queryBuilder().where().eq(User.USER_INDEX, mUserIndex).query();

            if (usersList.size() > 0) {
                mCurrentUser = usersList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_last_workout_generic, container, false);

        // initViews must run first because the transition and loaders write to the view fields,
        // and loadMainLastWorkoutData creates mCircleGraphicDisplay, which loadGraphicData draws
        // into.
        initViews(rootView);
        showCardTransition();

        loadMainLastWorkoutData(rootView);
        loadGraphicData();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause limits sync reloads to the time the
        // fragment is resumed, when its views exist.
        registerBroadcastReceivers();
    }

    private void registerBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(
                        syncDataFinishedReceiver,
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

    /**
     * On SYNC_FINISHED the newest workout is queried again, and the card is refreshed only when it
     * is a different workout from mLastWorkout.
     */
    public BroadcastReceiver syncDataFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Workout lastWorkout = mWorkoutDaoHelper.getLastWorkout();

            if (areNewWorkoutsAvailable(lastWorkout)) {
                loadDataAfterSyncIsFinished(lastWorkout);
            }
        }
    };

    /**
     * True when a workout appears where there was none, or when the ids differ; for example, shown
     * id 5 and new id 7 gives true, while a null new workout always gives false, so the card is
     * never cleared by a sync.
     */
    private boolean areNewWorkoutsAvailable(final Workout lastWorkout) {
        return (mLastWorkout == null && lastWorkout != null) ||
                (mLastWorkout != null && lastWorkout != null && mLastWorkout.getmId() != lastWorkout.getmId());
    }

    /**
     * The main texts use the passed workout, and loadGraphicData then re-reads the last workout
     * into mLastWorkout, so the next broadcast compares against the new one.
     */
    private void loadDataAfterSyncIsFinished(final Workout lastWorkout) {
        switch (mFragmentType) {
            case CALORIES_BACK_CARD:
                loadMainDataForCaloriesScreen(lastWorkout);
                loadGraphicData();
                break;

            case TIME_BACK_CARD:
                loadMainDataForTimeScreen(lastWorkout);
                loadGraphicData();
                break;
        }
    }

    private void initViews(final View rootView) {
        mCardViewLastWorkout = (CardView) rootView.findViewById(R.id.card_view_last_workout_back);
        mTxtViewDate = (TextView) rootView.findViewById(R.id.text_view_last_workout_date);
        mTxtViewDescription = (TextView) rootView.findViewById(R.id.text_view_last_workout_description);
        mTxtViewRightLabel = (TextView) rootView.findViewById(R.id.text_view_right_label);
        mTxtViewLeftValue = (TextView) rootView.findViewById(R.id.text_view_left_value);
        mTxtViewRightValue = (TextView) rootView.findViewById(R.id.text_view_right_value);
        mTxtViewBottomTitle = (TextView) rootView.findViewById(R.id.text_view_last_workout_bottom_title);

        mImgViewCaloriesReturnArrow = (ImageView) rootView.findViewById(R.id.image_view_return_arrow);
        mImgViewCaloriesReturnArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The arrow is disabled before going back, so a second tap during the back
                // transition cannot call onBackPressed again.
                disableFlipArrowClickEvent();

                getActivity().onBackPressed();
            }
        });
    }

    private void disableFlipArrowClickEvent() {
        mImgViewCaloriesReturnArrow.setEnabled(false);
        mImgViewCaloriesReturnArrow.setClickable(false);
    }

    private void showCardTransition() {
        if (!mIsTransitionFromPager) {
            // Opened directly rather than from the pager: the card grows from its current size
            // instead of being set to full size.
            executeCardViewFlipGrowAnimation();
        } else {
            setCardViewWithNormalFullSize();
        }
    }

    private void executeCardViewFlipGrowAnimation() {
        // getHeight is read inside the runnable, 200 ms after posting, so it reflects the card's
        // laid-out size at that moment rather than at scheduling time, when it may still be 0.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped if the fragment was detached during the delay, since getResources would
                // then throw.
                if (isAdded()) {
                    // Passes the card's current height and the home_cards_back_height dimension to
                    // ResizeAnimation, with -1.0f in both width positions.
                    ResizeAnimation resizeAnimation = new ResizeAnimation(mCardViewLastWorkout,
                            -1.0f, mCardViewLastWorkout.getHeight(),
                            -1.0f, getResources().getDimension(R.dimen.home_cards_back_height));

                    mCardViewLastWorkout.startAnimation(resizeAnimation);
                }
            }
        }, 200L);
    }

    private void setCardViewWithNormalFullSize() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // Margins are applied on the left, right and bottom only; the top stays 0.
        int margin = (int) getResources().getDimension(R.dimen.back_home_card_margin);
        layoutParams.setMargins(margin, 0, margin, margin);

        mCardViewLastWorkout.setLayoutParams(layoutParams);
    }

    private void loadMainLastWorkoutData(final View rootView) {
        // Reads the newest workout once and shares it between the main texts and mLastWorkout.
        mLastWorkout = mWorkoutDaoHelper.getLastWorkout();

        switch (mFragmentType) {
            case CALORIES_BACK_CARD:
                // The circle colour depends on the card type: redNautilus for calories, the time
                // colour for time.
                initCircleGraphicDisplay(rootView, getResources().getColor(R.color.redNautilus));
                loadMainDataForCaloriesScreen(mLastWorkout);
                break;

            case TIME_BACK_CARD:
                initCircleGraphicDisplay(rootView, getResources().getColor(R.color.time_circle_graphic_color));
                loadMainDataForTimeScreen(mLastWorkout);
                break;
        }
    }

    private void initCircleGraphicDisplay(final View root, final int color) {
        mCircleGraphicDisplay = (CircleDisplay) root.findViewById(R.id.circle_graphic_display);

        Util.initCustomCircleDisplayGraphic(getActivity(), mCircleGraphicDisplay,
                color,
                getResources().getColor(R.color.last_workout_card_color),
                getResources().getColor(R.color.white),
                getResources().getInteger(R.integer.circle_graphic_text_size),
                getResources().getInteger(R.integer.circle_graphic_width_percentage));
    }

    private void loadMainDataForCaloriesScreen(final Workout lastWorkout) {
        if (lastWorkout != null) {
            // The left value is the calorie total and the right value is the average burn rate,
            // both as strings.
            loadMainData(lastWorkout,
                    getString(R.string.home_card_back_last_workout_calories_right_label),
                    getString(R.string.home_card_back_last_workout_bottom_calories_title),
                    String.valueOf(lastWorkout.getmCalories()), Util.getAvgCalorieBurnRateAsString(lastWorkout));
        } else {
            loadEmptyMainData(getString(R.string.home_card_back_last_workout_bottom_calories_title),
                    getString(R.string.home_card_back_last_workout_calories_right_label),
                    false);
        }
    }

    private void loadMainDataForTimeScreen(final Workout lastWorkout) {
        if (lastWorkout != null) {
            // A null workout falls back to zero values with the label for the current unit, so the
            // label still matches the unit setting.
            loadMainDataAccordingWithCurrentUnit(lastWorkout);
        } else {
            loadEmptyMainDataAccordingWithCurrentUnit();
        }
    }

    private void loadMainDataAccordingWithCurrentUnit(final Workout lastWorkout) {
        if (mUnit == 0) {
            // Both branches show the elapsed seconds as a duration on the left; only the speed
            // conversion and its mph or kph label differ.
            loadMainData(lastWorkout,
                    getString(R.string.home_card_back_last_workout_time_right_label_mph),
                    getString(R.string.home_card_back_last_workout_bottom_time_title),
                    Util.convertSecondsToDuration(lastWorkout.getmElapsedTime(), true),
                    Util.getWorkoutSpeedInMilesAsString(lastWorkout));
        } else {
            loadMainData(lastWorkout,
                    getString(R.string.home_card_back_last_workout_time_right_label_kph),
                    getString(R.string.home_card_back_last_workout_bottom_time_title),
                    Util.convertSecondsToDuration(lastWorkout.getmElapsedTime(), true),
                    Util.getWorkoutSpeedInKilometersAsString(lastWorkout));
        }
    }

    private void loadEmptyMainDataAccordingWithCurrentUnit() {
        String rightLabel;
        if (mUnit == 0) {
            rightLabel = getString(R.string.home_card_back_last_workout_time_right_label_mph);
        } else {
            rightLabel = getString(R.string.home_card_back_last_workout_time_right_label_kph);
        }

        loadEmptyMainData(getString(R.string.home_card_back_last_workout_bottom_time_title),
                rightLabel,
                true);
    }

    private void loadMainData(final Workout lastWorkout, final String rightLabel,
                              final String bottomTitle, final String leftValue, final String rightValue) {

        mTxtViewRightLabel.setText(rightLabel);
        mTxtViewBottomTitle.setText(bottomTitle);
        // Requires a non-null workout with a date; callers check for null before getting here.
        mTxtViewDate.setText(lastWorkout.getmWorkoutDate().toString(mDateFormatter));
        mTxtViewLeftValue.setText(leftValue);
        mTxtViewRightValue.setText(rightValue);
    }

    private void loadEmptyMainData(final String bottomTitle, final String rightLabel, final boolean isTime) {
        mTxtViewBottomTitle.setText(bottomTitle);
        mTxtViewRightLabel.setText(rightLabel);
        mTxtViewDate.setText(getString(R.string.home_card_back_last_workout_no_date));

        // Time cards show a zero duration in the same format as real durations, while calorie
        // cards show Constants.ZERO.
        if (isTime) {
            mTxtViewLeftValue.setText(Util.convertSecondsToDuration(0L, true));
        } else {
            mTxtViewLeftValue.setText(Constants.ZERO);
        }

        mTxtViewRightValue.setText(Constants.ZERO);
    }

    private void loadGraphicData() {
        // Re-queries rather than reusing mLastWorkout, so after a sync the graphic and the stored
        // workout both reflect the newest row.
        mLastWorkout = mWorkoutDaoHelper.getLastWorkout();

        if (mGoalsEnabled) {
            loadGraphicDataComparedToGoals(mLastWorkout);
        } else {
            loadGraphicDataComparedToPreviousWorkout(mLastWorkout);
        }
    }

    private void loadGraphicDataComparedToGoals(final Workout lastWorkout) {
        if (lastWorkout != null) {
            loadGoalData(lastWorkout);
        } else {
            // With no workout there is no week to look up, so the percentage is 0 and the period
            // label uses the first day of the current week.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(getString(R.string.home_card_back_last_workout_goal_period_description)).append(Constants.EMPTY_SPACE)
                    .append(DateUtil.getFirstDayOfCurrentWeek().toString(mDateFormatter));

            showGraphicData(0.0f, stringBuilder.toString());
        }
    }

    private void loadGoalData(final Workout lastWorkout) {
        // The goals are those of the week containing the last workout's date, for mCurrentUser.
        List<TrainingGoal> currentGoalsList =
                mGoalsDaoHelper.getTrainingGoalsFromSpecificWeek(mCurrentUser, lastWorkout.getmWorkoutDate());

        if (currentGoalsList.size() > 0) {
            // Takes list entries 0 and 2 as the calorie and time goals, so the goal order returned
            // by the helper decides which value each card compares against.
            TrainingGoal calorieGoal = currentGoalsList.get(0);
            TrainingGoal timeGoal = currentGoalsList.get(2);

            loadDataWhenGoalAvailable(lastWorkout, calorieGoal, timeGoal);
        } else {
            loadDataWhenGoalNotAvailable();
        }
    }

    private void loadDataWhenGoalAvailable(final Workout lastWorkout, final TrainingGoal calorieGoal, final TrainingGoal timeGoal) {
        float percentage = 0.0f;

        // For example, 300 calories against a goal of 400 gives 75.0, and 1800 elapsed seconds
        // against a time goal worth 3600 seconds gives 50.0.
        switch (mFragmentType) {
            case CALORIES_BACK_CARD:
                percentage = getPercentage(lastWorkout.getmCalories(), Integer.valueOf(calorieGoal.getmGoalValue()));
                break;

            case TIME_BACK_CARD:
                percentage = getPercentage(lastWorkout.getmElapsedTime(), Util.getSecondsFromTimeGoal(timeGoal.getmGoalValue()));
                break;
        }

        StringBuilder stringBuilder = new StringBuilder();
        // For both card types, the period label takes its date from the calorie goal's start date.
        stringBuilder.append(getString(R.string.home_card_back_last_workout_goal_period_description)).append(Constants.EMPTY_SPACE)
                .append(calorieGoal.getmStartDate().toString(mDateFormatter));

        showGraphicData(percentage, stringBuilder.toString());
    }

    private void loadDataWhenGoalNotAvailable() {
        // Shows 0 with a description telling the user that no goal exists for that week.
        showGraphicData(0.0f,
                getString(R.string.home_card_back_last_workout_goal_not_available_description));
    }

    private void loadGraphicDataComparedToPreviousWorkout(final Workout lastWorkout) {
        // The previous workout is fetched on its own; only its presence decides which branch runs,
        // and lastWorkout is not checked for null here.
        Workout previousWorkout = mWorkoutDaoHelper.getPreviousWorkout();

        if (previousWorkout != null) {
            loadDataWhenPreviousWorkoutAvailable(lastWorkout, previousWorkout);
        } else {
            loadDataWhenPreviousWorkoutNotAvailable();
        }
    }

    private void loadDataWhenPreviousWorkoutAvailable(final Workout lastWorkout, final Workout previousWorkout) {
        float percentage = 0.0f;

        switch (mFragmentType) {
            case CALORIES_BACK_CARD:
                // Values can exceed 100: 300 calories now against 200 last time gives 150.0.
                percentage = getPercentage(lastWorkout.getmCalories(), previousWorkout.getmCalories());
                break;

            case TIME_BACK_CARD:
                percentage = getPercentage(lastWorkout.getmElapsedTime(), previousWorkout.getmElapsedTime());
                break;
        }

        showGraphicData(percentage, getString(R.string.home_card_back_last_workout_compared_to_previous_description));
    }

    /**
     * The quotient is computed in double and cast to float before multiplying by 100; for example,
     * 150 against 200 gives 0.75, then 75.0f. A comparison value of 0 gives Infinity, or NaN when
     * both values are 0, because floating-point division does not throw.
     */
    private float getPercentage(final int currentValue, final int comparedToValue) {
        double doubleSecondValue = Double.valueOf(comparedToValue);
        float percentage = (float) (currentValue / doubleSecondValue) * 100.0f;

        return percentage;
    }

    private void loadDataWhenPreviousWorkoutNotAvailable() {
        showGraphicData(0.0f,
                getString(R.string.home_card_back_last_workout_previous_workout_not_available_description));
    }

    private void showGraphicData(final float valueToShow, final String graphicDescription) {
        mTxtViewDescription.setText(graphicDescription);
        // The percentage goes to the circle with the total from the circle_graphic_total_value
        // resource, and the description text is set first so both change together.
        mCircleGraphicDisplay.showValue(valueToShow, getResources().getInteger(R.integer.circle_graphic_total_value), true);
    }
}
