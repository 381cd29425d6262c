/*
 * Fills the distance version of the last-week card. It shows the current week's total distance as
 * a percentage of the previous week's in the circle, and chooses a coaching message in miles or
 * kilometres. It also builds one bar value and one label per week for the horizontal graph. Every
 * view is reached through the fragment's weak reference, which is resolved again on each access,
 * so the fragment must still be reachable whenever a method runs. The fragment calls
 * loadMilesComparedWithPreviousWeek, then getHorizontalGraphicValues, then
 * getHorizontalGraphicTopTextList.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.lastweek;

import android.content.res.Resources;
import android.view.View;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Week;
import com.talrenix.treadclimber.android.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LastWeekMilesBackCardDataLoader {

    private Week mCurrentWeek;
    private Week mPreviousWeek;
    private User mCurrentUser;
    /**
     * A value of 0 selects miles; any other value selects kilometres.
     */
    private int mUnit;

    /**
     * Each call to getHorizontalGraphicValues adds one entry per week to both lists, so a second
     * call on the same instance appends a second set of entries.
     */
    private ArrayList<Double> mHorizontalGraphicValues = new ArrayList<>();
    private ArrayList<String> mHorizontalGraphicTopValuesTextList = new ArrayList<>();

    private Resources mResources;
    private WeakReference<LastWeekGenericFragment> mWeakGenericFragmentReference;

    public LastWeekMilesBackCardDataLoader(User currentUser, Week currentWeek, Week previousWeek,
                                           LastWeekGenericFragment homeFragment, int unit) {
        mCurrentWeek = currentWeek;
        mPreviousWeek = previousWeek;
        mCurrentUser = currentUser;
        mUnit = unit;
        mWeakGenericFragmentReference = new WeakReference<>(homeFragment);
        // Resources are captured once here, so the fragment passed in must be non-null and
        // attached; otherwise getResources throws.
        mResources = mWeakGenericFragmentReference.get().getResources();
    }

    public void loadMilesComparedWithPreviousWeek() {
        mWeakGenericFragmentReference.get().mTxtViewFirstInfoLabel.setText(mResources.getString(R.string.home_card_last_week_compared_to_previous_week));
        // The distance card uses only the first and third labels and hides the second.
        mWeakGenericFragmentReference.get().mTxtViewSecondInfoLabel.setVisibility(View.GONE);
        // With no user, the circle shows 0 and the no-workouts message appears, whatever the weeks
        // contain.
        if (mCurrentUser != null) {
            loadCircleGraphicData(mCurrentWeek.getmTotalWorkoutsDistance(), mPreviousWeek.getmTotalWorkoutsDistance());
            if (mUnit == 0) {
                setMilesPreviousWeekCoachingMessage();
            } else {
                setKilometersPreviousWeekCoachingMessage();
            }
        } else {
            mWeakGenericFragmentReference.get().mCircleGraphic.showValue(0.0f,
                    mResources.getInteger(R.integer.circle_last_week_graphic_total_value),
                    true);
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_no_workouts_available));
        }
    }

    private void setMilesPreviousWeekCoachingMessage() {
        // The branches are tested in order: both weeks zero, then previous zero, then equal, then
        // higher. Equality compares the raw integer totals, while the amounts in the messages come
        // from the Util conversions.
        if (mPreviousWeek.getmTotalWorkoutsDistance() == 0 && mCurrentWeek.getmTotalWorkoutsDistance() == 0) {
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_no_workouts_available));
        } else if (mPreviousWeek.getmTotalWorkoutsDistance() == 0) {
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_no_workouts_available_for_previous_week));
        } else if (mPreviousWeek.getmTotalWorkoutsDistance() == mCurrentWeek.getmTotalWorkoutsDistance()) {
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_miles_reached_last_week));
        } else if (mCurrentWeek.getmTotalWorkoutsDistance() > mPreviousWeek.getmTotalWorkoutsDistance()) {
            setExceededMilesPreviousWeekMsg();
        } else {
            setPreviousWeekMilesNotReachedMsg();
        }
    }

    private void setExceededMilesPreviousWeekMsg() {
        // For example, converted distances of 5.5 and 3.25 give 2.25, which selects the plural
        // string; only an exact 1.0 selects the singular.
        double miles = Util.getWeekDistanceInMiles(mCurrentWeek) - Util.getWeekDistanceInMiles(mPreviousWeek);
        if (miles == 1.0) {
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel
                    .setText(mResources.getString(R.string.home_card_last_week_miles_exceeded_last_week_singular,
                            Util.convertDoubleToTwoDecimals(miles)));
        } else {
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel
                    .setText(mResources.getString(R.string.home_card_last_week_miles_exceeded_last_week_plural,
                            Util.convertDoubleToTwoDecimals(miles)));
        }
    }

    private void setPreviousWeekMilesNotReachedMsg() {
        // The subtraction runs the other way from the exceeded case, so the amount stays positive
        // when the current week is lower.
        double miles = Util.getWeekDistanceInMiles(mPreviousWeek) - Util.getWeekDistanceInMiles(mCurrentWeek);
        if (miles == 1.0) {
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel
                    .setText(mResources.getString(R.string.home_card_last_week_miles_not_reached_last_week_singular,
                            Util.convertDoubleToTwoDecimals(miles)));
        } else {
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel
                    .setText(mResources.getString(R.string.home_card_last_week_miles_not_reached_last_week_plural,
                            Util.convertDoubleToTwoDecimals(miles)));
        }
    }

    /**
     * The branches follow the miles version, but use kilometre strings and have no singular or
     * plural split.
     */
    private void setKilometersPreviousWeekCoachingMessage() {
        if (mPreviousWeek.getmTotalWorkoutsDistance() == 0 && mCurrentWeek.getmTotalWorkoutsDistance() == 0) {
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_no_workouts_available));
        } else if (mPreviousWeek.getmTotalWorkoutsDistance() == 0) {
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_no_workouts_available_for_previous_week));
        } else if (mPreviousWeek.getmTotalWorkoutsDistance() == mCurrentWeek.getmTotalWorkoutsDistance()) {
            mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_km_reached_last_week));
        } else if (mCurrentWeek.getmTotalWorkoutsDistance() > mPreviousWeek.getmTotalWorkoutsDistance()) {
            setExceededKilometersPreviousWeekMsg();
        } else {
            setPreviousWeekKilometersNotReachedMsg();
        }
    }

    private void setExceededKilometersPreviousWeekMsg() {
        double kilometers = Util.getWeekDistanceInKm(mCurrentWeek) - Util.getWeekDistanceInKm(mPreviousWeek);
        mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel
                .setText(mResources.getString(R.string.home_card_last_week_km_exceeded_last_week,
                        Util.convertDoubleToTwoDecimals(kilometers)));
    }

    private void setPreviousWeekKilometersNotReachedMsg() {
        double kilometers = Util.getWeekDistanceInKm(mPreviousWeek) - Util.getWeekDistanceInKm(mCurrentWeek);
        mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel
                .setText(mResources.getString(R.string.home_card_last_week_km_not_reached_last_week,
                        Util.convertDoubleToTwoDecimals(kilometers)));
    }

    private void loadCircleGraphicData(int currentValue, int comparedToValue) {
        float percentage = getGraphicPercentage(currentValue, comparedToValue);
        mWeakGenericFragmentReference.get().mCircleGraphic.showValue(percentage,
                mResources.getInteger(R.integer.circle_last_week_graphic_total_value), true);
    }

    /**
     * Example: a current total of 750 and a previous total of 500 give 150.0, passed to the circle
     * without clamping. A previous total of 0 always gives 0, whatever the current total.
     */
    private float getGraphicPercentage(int currentValue, int comparedToValue) {
        float percentage;
        if ((currentValue == 0 && comparedToValue == 0) || comparedToValue == 0) {
            percentage = 0.0f;
        } else {
            // The float cast comes before the division; in integer arithmetic, 250 / 500 would
            // give 0 instead of 50.0.
            percentage = ((float) currentValue / comparedToValue) * 100;
        }
        return percentage;
    }

    /**
     * The lists are built when this method is called, not when the loader is constructed, walking
     * the fragment's current mWeeksList.
     */
    public ArrayList<Double> getHorizontalGraphicValues() {
        for (Week week : mWeakGenericFragmentReference.get().mWeeksList) {
            getDistanceAccordingWithCurrentUnit(week);
        }
        return mHorizontalGraphicValues;
    }

    private void getDistanceAccordingWithCurrentUnit(Week week) {
        if (mUnit == 0) {
            mHorizontalGraphicTopValuesTextList.add(Util.getWeekDistanceInMilesAsString(week));
            mHorizontalGraphicValues.add((Util.getWeekDistanceInMiles(week)));
        } else {
            mHorizontalGraphicTopValuesTextList.add((Util.getWeekDistanceInKmAsString(week)));
            mHorizontalGraphicValues.add((Util.getWeekDistanceInKm(week)));
        }
    }

    /**
     * The list stays empty until getHorizontalGraphicValues has run.
     */
    public ArrayList<String> getHorizontalGraphicTopTextList() {
        return mHorizontalGraphicTopValuesTextList;
    }
}
