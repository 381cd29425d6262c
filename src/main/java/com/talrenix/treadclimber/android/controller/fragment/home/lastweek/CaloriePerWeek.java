/*
 * Holds one week's calorie total and the date that labels that week; lists of these come from the
 * workout DAO, and CaloriesFrontCardDataLoader turns each one into a bar with its labels.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.lastweek;

import org.joda.time.DateTime;

public class CaloriePerWeek {

    private Double totalCaloriesPerWeek;
    private DateTime calorieWeekDate;

    public Double getTotalCaloriesPerWeek() {
        return totalCaloriesPerWeek;
    }

    public DateTime getCalorieWeekDate() {
        return calorieWeekDate;
    }

    public void setTotalCaloriesPerWeek(Double totalCaloriesPerWeek) {
        this.totalCaloriesPerWeek = totalCaloriesPerWeek;
    }

    public void setCalorieWeekDate(DateTime calorieWeekDate) {
        this.calorieWeekDate = calorieWeekDate;
    }
}
