/*
 * Fills the back of the last-week calorie card, which has a percentage circle graphic and up to
 * three info labels on a LastWeekGenericFragment. loadCaloriesData uses the goalsEnabled flag to
 * compare the current week's workout calories either with the user's calories-per-workout goal or
 * with the previous week's total. Each path sets the first and second labels, fills the circle,
 * then writes a coaching message into the third label. The loader also turns the fragment's weeks
 * list into values and labels for a horizontal graphic. The fragment is held weakly, and its
 * Resources are read once when the loader is built.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.lastweek;

import android.content.res.Resources;
import android.view.View;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.dataaccess.GoalsDaoHelper;
import com.talrenix.treadclimber.android.model.GoalType;
import com.talrenix.treadclimber.android.model.TrainingGoal;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Week;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class LastWeekCaloriesBackCardDataLoader {

    /**
     * Filled only by getHorizontalGraphicValues; the two lists stay index-aligned, with one entry
     * per week.
     */
    private ArrayList<Double> mHorizontalGraphicValues = new ArrayList<>();
    private ArrayList<String> mHorizontalGraphicTopValuesTextList = new ArrayList<>();

    private User mCurrentUser;
    private Week mCurrentWeek;
    private Week mPreviousWeek;
    private GoalsDaoHelper mGoalsDaoHelper;
    private WeakReference<LastWeekGenericFragment> mWeakGenericFragmentReference;
    private Resources mResources;
    private boolean mGoalsEnabled;

    public LastWeekCaloriesBackCardDataLoader(User mCurrentUser, Week mCurrentWeek,
                                              Week mPreviousWeek, GoalsDaoHelper mGoalsDaoHelper,
                                              LastWeekGenericFragment lastWeekGenericFragment, boolean goalsEnabled) {
        this.mCurrentUser = mCurrentUser;
        this.mCurrentWeek = mCurrentWeek;
        this.mPreviousWeek = mPreviousWeek;
        this.mGoalsDaoHelper = mGoalsDaoHelper;
        this.mWeakGenericFragmentReference = new WeakReference<>(lastWeekGenericFragment);
        // Resources are read immediately, so the fragment must still be alive when the loader is
        // constructed.
        this.mResources = this.mWeakGenericFragmentReference.get().getResources();
        this.mGoalsEnabled = goalsEnabled;
    }

    public void loadCaloriesData() {
        if (mGoalsEnabled) {
            loadCaloriesComparedWithGoals();
        } else {
            loadCaloriesComparedWithPreviousWeek();
        }
    }

    private void loadCaloriesComparedWithGoals() {
        mWeakGenericFragmentReference.get().mTxtViewFirstInfoLabel.setText(mResources.getString(R.string.home_card_last_week_goals_for_this_week));
        mWeakGenericFragmentReference.get().mTxtViewSecondInfoLabel.setText(mResources.getString(R.string.home_card_last_week_calorie_goal_per_workout));
        mWeakGenericFragmentReference.get().mTxtViewSecondInfoLabel.setVisibility(View.VISIBLE);

        // The goal is looked up with the current date-time, not with a date from mCurrentWeek. A
        // null result means no goal exists and leads to the not-available message.
        TrainingGoal calorieGoal = mGoalsDaoHelper.getGoalFromSpecificWeek(mCurrentUser, new DateTime(), GoalType.CALORIES_PER_WORKOUT);
        if (calorieGoal != null) {
            // The goal value is stored as text and must hold an integer; otherwise
            // Integer.parseInt throws NumberFormatException.
            int calorieGoalValue = Integer.parseInt(calorieGoal.getmGoalValue());
            // The circle shows the week's calories as a percent of the goal, so 300 against a goal
            // of 400 gives 75.
            loadCircleGraphicData(mCurrentWeek.getmTotalWorkoutsCalories(), calorieGoalValue);
            setCaloriesGoalCoachingMessage(calorieGoalValue);
        } else {
            loadDataWhenGoalNotAvailable();
        }
    }

    private void loadDataWhenGoalNotAvailable() {
        mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_goal_not_available));
    }

    private void setCaloriesGoalCoachingMessage(int calorieGoalValue) {
        // Equal, above and below the goal each pick a different message, and the difference passed
        // in the other two branches is always positive.
        if (calorieGoalValue == mCurrentWeek.getmTotalWorkoutsCalories()) {
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_calories_goal_reached_last_week));
        } else if (mCurrentWeek.getmTotalWorkoutsCalories() > calorieGoalValue) {
            setExceededCalorieGoalMsg(calorieGoalValue);
        } else {
            setCalorieGoalNotReachedMsg(calorieGoalValue);
        }
    }

    private void setExceededCalorieGoalMsg(int calorieGoalValue) {
        // The difference is passed twice, once as the plural quantity that selects the wording and
        // once as the format argument; 550 calories against a 500 goal gives 50.
        mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources
                .getQuantityString(R.plurals.home_card_last_week_calories_goal_exceeded_last_week,
                        (mCurrentWeek.getmTotalWorkoutsCalories() - calorieGoalValue),
                        (mCurrentWeek.getmTotalWorkoutsCalories() - calorieGoalValue)));
    }

    private void setCalorieGoalNotReachedMsg(int calorieGoalValue) {
        mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources
                .getQuantityString(R.plurals.home_card_last_week_calories_not_goal_reached_last_week,
                        (calorieGoalValue - mCurrentWeek.getmTotalWorkoutsCalories()),
                        (calorieGoalValue - mCurrentWeek.getmTotalWorkoutsCalories())));
    }


    private void loadCaloriesComparedWithPreviousWeek() {
        mWeakGenericFragmentReference.get().mTxtViewFirstInfoLabel.setText(mResources.getString(R.string.home_card_last_week_compared_to_previous_week));
        // The second label has no meaning without a goal, so it is hidden here; the goals path
        // makes it visible again.
        mWeakGenericFragmentReference.get().mTxtViewSecondInfoLabel.setVisibility(View.GONE);
        // With no user, the circle is drawn at zero against the configured total and the card
        // reports that no workouts are available.
        if (mCurrentUser != null) {
            loadCircleGraphicData(mCurrentWeek.getmTotalWorkoutsCalories(), mPreviousWeek.getmTotalWorkoutsCalories());
            setCaloriesPreviousWeekCoachingMessage();
        } else {
            mWeakGenericFragmentReference.get().mCircleGraphic.showValue(0, mResources.getInteger(R.integer.circle_last_week_graphic_total_value), true);
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_no_workouts_available));
        }
    }

    private void setCaloriesPreviousWeekCoachingMessage() {
        // Branch order matters. Zero calories in both weeks is checked first. Next, a previous
        // week with no workouts, tested by workout count rather than calories, is reported before
        // any comparison, so the comparison messages only appear against a week that had workouts.
        if(mPreviousWeek.getmTotalWorkoutsCalories() == 0 && mCurrentWeek.getmTotalWorkoutsCalories() == 0) {
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_no_workouts_available));
        } else if (mPreviousWeek.getmTotalWorkouts() == 0) {
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_no_workouts_available_for_previous_week));
        } else if (mPreviousWeek.getmTotalWorkoutsCalories() == mCurrentWeek.getmTotalWorkoutsCalories()) {
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_calories_reached_last_week));
        } else if (mCurrentWeek.getmTotalWorkoutsCalories() > mPreviousWeek.getmTotalWorkoutsCalories()) {
            setExceededCaloriesPreviousWeekMsg();
        } else {
            setPreviousWeekCaloriesNotReachedMsg();
        }
    }

    private void setExceededCaloriesPreviousWeekMsg() {
        // Quantity and argument are both current minus previous, so 500 against 400 gives 100.
        mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources
                .getQuantityString(R.plurals.home_card_last_week_calories_exceeded_last_week,
                        (mCurrentWeek.getmTotalWorkoutsCalories() - mPreviousWeek.getmTotalWorkoutsCalories()),
                        (mCurrentWeek.getmTotalWorkoutsCalories() - mPreviousWeek.getmTotalWorkoutsCalories())));
    }

    private void setPreviousWeekCaloriesNotReachedMsg() {
        // Previous minus current, so 300 against 400 also gives 100.
        mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources
                .getQuantityString(R.plurals.home_card_last_week_calories_not_reached_last_week,
                        (mPreviousWeek.getmTotalWorkoutsCalories() - mCurrentWeek.getmTotalWorkoutsCalories()),
                        (mPreviousWeek.getmTotalWorkoutsCalories() - mCurrentWeek.getmTotalWorkoutsCalories())));
    }

    private void loadCircleGraphicData(int currentValue, int comparedToValue) {
        final float percentage = getGraphicPercentage(currentValue, comparedToValue);
        mWeakGenericFragmentReference.get().mCircleGraphic.showValue(
                percentage, mResources.getInteger(R.integer.circle_last_week_graphic_total_value), true);
    }

    private float getGraphicPercentage(int currentValue, int comparedToValue) {
        float percentage;
        // A zero comparison value yields 0, whatever the current value, instead of dividing by
        // zero. Otherwise the ratio is scaled to a percent and can exceed 100, so 600 against 400
        // gives 150.
        if((currentValue == 0 && comparedToValue == 0) || comparedToValue == 0) {
            percentage = 0;
        } else {
            percentage = ((float) currentValue / (float) comparedToValue) * 100;
        }

        return percentage;
    }

    public ArrayList<Double> getHorizontalGraphicValues() {
        // Appends one entry per week in the fragment's mWeeksList to both lists on every call.
        // Call this before getHorizontalGraphicTopTextList, which returns only what has been
        // appended so far.
        for(Week week : mWeakGenericFragmentReference.get().mWeeksList) {
            mHorizontalGraphicTopValuesTextList.add(String.valueOf(week.getmTotalWorkoutsCalories()));
            mHorizontalGraphicValues.add((double) week.getmTotalWorkoutsCalories());
        }
        return mHorizontalGraphicValues;
    }

    public ArrayList<String> getHorizontalGraphicTopTextList() {
        return mHorizontalGraphicTopValuesTextList;
    }
}
