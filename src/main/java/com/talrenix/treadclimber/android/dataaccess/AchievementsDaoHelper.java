package com.talrenix.treadclimber.android.dataaccess;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.model.Achievement;
import com.talrenix.treadclimber.android.model.GoalType;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.DateUtil;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Records goal achievements for a user through the injected ORMLite DAO and removes those that
 * fall within a week.
 */
public class AchievementsDaoHelper {
    private Dao<Achievement, Integer> mAchievementDao;

    /**
     * constructor
     * @param achievementDao
     */
    public AchievementsDaoHelper(Dao<Achievement, Integer> achievementDao) {
        this.mAchievementDao = achievementDao;
    }


    /**
     * Repeat the loop in order to evaluate which workout made the user achieve the calorie goal.
     * @param currentUser
     * @param workoutsList
     * @param goalSelectedValue
     * @param goalType
     * @throws SQLException
     */
    public boolean saveNewCalorieGoalAchievements(User currentUser, List<Workout> workoutsList, String goalSelectedValue, GoalType goalType)
            throws SQLException {

        boolean result = false;
        
        // The goal value must be a decimal integer string, or parseInt throws
        // NumberFormatException.
        int goalCaloriesCurrentValue = Integer.parseInt(goalSelectedValue);
        
        int goalCounterCalories = 0;

        // List order decides which workout is credited. With a goal of 500 and calories 200, 250,
        // 100, the running totals are 200, 450, 550, so the third workout is credited. At most one
        // achievement is saved per call, and an empty list returns false.
        for (Workout workout : workoutsList) {
            goalCounterCalories += workout.getmCalories();
            if (goalCounterCalories >= goalCaloriesCurrentValue) {
                createNewGoalAchievement(currentUser, workout, goalType, goalSelectedValue);
                result = true;
                break;
            }
        }

        return result;
    }


    /**
     * Repeat the loop in order to evaluate which workout made the user achieve the weekly workout goal.
     * @param currentUser
     * @param workoutsList
     * @param goalSelectedValue
     * @param goalType
     * @throws SQLException
     */
    public boolean saveNewWorkoutNumberGoalAchievements(User currentUser, List<Workout> workoutsList, String goalSelectedValue, GoalType goalType)
            throws SQLException {

        boolean result = false;
        
        int goalWorkoutNumberCurrentValue = Integer.parseInt(goalSelectedValue);

        int goalCounterWorkoutNumber = 0;

        // The Nth workout in list order meets a goal of N. A goal of 1 or less is met by the first
        // workout.
        for (Workout workout : workoutsList) {
            goalCounterWorkoutNumber++;
            if (goalCounterWorkoutNumber >= goalWorkoutNumberCurrentValue) {
                createNewGoalAchievement(currentUser, workout, goalType, goalSelectedValue);
                result = true;
                break;
            }
        }

        return result;
    }


    /**
     * Create a new Achivement.
     * @param currentUser
     * @param workout
     * @param goalType
     * @param goalSelectedValue
     * @throws SQLException
     */
    public void createNewGoalAchievement(User currentUser, Workout workout, GoalType goalType, String goalSelectedValue) throws SQLException {
        Achievement achievement = new Achievement();
        achievement.setmGoalType(goalType);
        achievement.setmUser(currentUser);
        achievement.setmGoalAchievedValue(goalSelectedValue);
        // The achievement is dated by the workout, not by the time it is saved. This keeps it
        // inside that workout's week for deleteAchievements.
        achievement.setmGoalAchievementDate(workout.getmWorkoutDate());
        mAchievementDao.create(achievement);
    }


    /**
     * Delete achievements on the database.
     * @param dateOfWeek - set the day of week
     * @param currentUser
     */
    public void deleteAchievements(DateTime dateOfWeek, User currentUser) {

        DateTime firstDateOfWeek = DateUtil.getFirstDayOfWeek(dateOfWeek);
        DateTime lastDateOfWeek = DateUtil.getLastDayOfWeek(dateOfWeek);

        try {
            // Both bounds are inclusive, from the first to the last day of the week containing
            // dateOfWeek.
            List<Achievement> achievementList = mAchievementDao.queryBuilder()
                    .where().eq("user", currentUser)
                    .and().ge("goal_achievement_date", firstDateOfWeek)
                    .and().le("goal_achievement_date", lastDateOfWeek)
                    .query();

            mAchievementDao.delete(achievementList);
        } catch (SQLException e) {
            // Errors are only printed, so the caller cannot tell whether anything was deleted.
            e.printStackTrace();
        }
    }
}
