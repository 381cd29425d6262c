/*
 * Looks up a user's training goals for one week through the TrainingGoal DAO it is given.
 * getTrainingGoalsFromSpecificWeek calls getGoalFromSpecificWeek once for each type in
 * GOALS_ORDER, so the list keeps that order and leaves out types with no stored goal. Each query
 * matches the user, the type and the first day of the date's week, so any date inside a week finds
 * the same row.
 */
package com.talrenix.treadclimber.android.dataaccess;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.model.GoalType;
import com.talrenix.treadclimber.android.model.TrainingGoal;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.util.DateUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A user's goals for the week that holds a date.
 */
public class GoalsDaoHelper {

    /** The order of Constants.*_GOAL_INDEX: calories, workouts per week, time. */
    private static final GoalType[] GOALS_ORDER = {GoalType.CALORIES_PER_WORKOUT, GoalType.WORKOUTS_PER_WEEK,
            GoalType.TIME_PER_WORKOUT};

    private Dao<TrainingGoal, Integer> mTrainingGoalDao;

    public GoalsDaoHelper(Dao<TrainingGoal, Integer> trainingGoalDao) {
        mTrainingGoalDao = trainingGoalDao;
    }

    public List<TrainingGoal> getTrainingGoalsFromSpecificWeek(User user, DateTime date) {
        List<TrainingGoal> goals = new ArrayList<TrainingGoal>();
        // Example: with only a workouts-per-week goal stored, the list has one entry; with none it
        // is empty, never null.
        for (GoalType goalType : GOALS_ORDER) {
            TrainingGoal goal = getGoalFromSpecificWeek(user, date, goalType);
            if (goal != null) {
                goals.add(goal);
            }
        }
        return goals;
    }

    /** Null when the user set no such goal for that week. */
    public TrainingGoal getGoalFromSpecificWeek(User user, DateTime date, GoalType goalType) {
        try {
            // A goal is found only when its stored start date equals the week's first day exactly,
            // and queryForFirst returns one row even if several match.
            return mTrainingGoalDao.queryBuilder().where().eq(TrainingGoal.USER, user)
                    .and().eq(TrainingGoal.GOAL_TYPE, goalType)
                    .and().eq(TrainingGoal.START_DATE, DateUtil.getFirstDayOfWeek(date)).queryForFirst();
        } catch (SQLException e) {
            // A failed query reads as a missing goal, so the loop above drops it from the list.
            e.printStackTrace();
            return null;
        }
    }
}
