/*
 * Reads and writes the three training goals for one user, for the week that contains a given date.
 * showGoalsData fetches that week's goals and copies their values into the fields by position 0,
 * 1, 2. saveGoalsData deletes the goals that start on the week's first day and creates calories,
 * workouts and time goals in that order. It then reloads the week's workouts and rebuilds the
 * calorie and workout-count achievements from them. Both methods use the user and date fixed in
 * the constructor.
 */
package com.talrenix.treadclimber.android.controller.fragment.goals;

import android.widget.EditText;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.dataaccess.AchievementsDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.GoalsDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.GoalType;
import com.talrenix.treadclimber.android.model.TrainingGoal;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.DateUtil;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The user's three goals for the week of a date: shown in the goals fields (when given) and
 * saved, with the achievements the week's workouts already reach.
 */
public class GoalsOperations {

    private DataBaseHelper mDataBaseHelper;
    private User mCurrentUser;
    private EditText mCaloriesField;
    private EditText mWorkoutsField;
    private EditText mTimeField;
    private DateTime mDate;

    public GoalsOperations(DataBaseHelper dataBaseHelper, User currentUser, EditText caloriesField,
                           EditText workoutsField, EditText timeField, DateTime date) {
        mDataBaseHelper = dataBaseHelper;
        mCurrentUser = currentUser;
        mCaloriesField = caloriesField;
        mWorkoutsField = workoutsField;
        mTimeField = timeField;
        mDate = date;
    }

    /** Fills the fields with the week's goals; false when the week has none. */
    public boolean showGoalsData() {
        try {
            List<TrainingGoal> goals = new GoalsDaoHelper(mDataBaseHelper.getNewTrainingGoalsDao())
                    .getTrainingGoalsFromSpecificWeek(mCurrentUser, mDate);
            // With fewer than three goals the fields are left unchanged and the caller fills in
            // defaults.
            if (goals.size() < 3) {
                return false;
            }
            // Positions 0, 1, 2 are read as calories, workouts and time, the order saveGoalsData
            // creates them in; the list order itself comes from GoalsDaoHelper.
            mCaloriesField.setText(goals.get(0).getmGoalValue());
            mWorkoutsField.setText(goals.get(1).getmGoalValue());
            mTimeField.setText(goals.get(2).getmGoalValue());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Replaces the week's goals, in the order calories, workouts per week, time per workout. */
    public void saveGoalsData(String calories, String workoutsPerWeek, String timePerWorkout) {
        try {
            Dao<TrainingGoal, Integer> goalsDao = mDataBaseHelper.getNewTrainingGoalsDao();
            // The same first day is both the delete key and each new goal's start date, so a
            // second save replaces the week's goals rather than adding three more.
            DateTime firstDay = DateUtil.getFirstDayOfWeek(mDate);
            // Deleting before creating keeps at most one set of goals per user and week start.
            goalsDao.delete(goalsDao.queryBuilder().where().eq(TrainingGoal.USER, mCurrentUser)
                    .and().eq(TrainingGoal.START_DATE, firstDay).query());
            // The creation order here must match the positions showGoalsData reads.
            saveGoal(goalsDao, GoalType.CALORIES_PER_WORKOUT, calories, firstDay);
            saveGoal(goalsDao, GoalType.WORKOUTS_PER_WEEK, workoutsPerWeek, firstDay);
            saveGoal(goalsDao, GoalType.TIME_PER_WORKOUT, timePerWorkout, firstDay);

            // Both bounds are inclusive (ge and le), and the workouts come oldest first.
            List<Workout> weekWorkouts = mDataBaseHelper.getNewWorkoutDao().queryBuilder().orderBy(Workout.WORKOUT_DATE, true)
                    .where().eq(Workout.USER, mCurrentUser)
                    .and().ge(Workout.WORKOUT_DATE, firstDay)
                    .and().le(Workout.WORKOUT_DATE, DateUtil.getLastDayOfWeek(mDate)).query();
            AchievementsDaoHelper achievements = new AchievementsDaoHelper(mDataBaseHelper.getAchievementDao());
            // Achievements for the date and user are cleared before new ones are saved; only
            // calorie and workout-count achievements are created here, and none for time per
            // workout.
            achievements.deleteAchievements(mDate, mCurrentUser);
            achievements.saveNewCalorieGoalAchievements(mCurrentUser, weekWorkouts, calories, GoalType.CALORIES_PER_WORKOUT);
            achievements.saveNewWorkoutNumberGoalAchievements(mCurrentUser, weekWorkouts, workoutsPerWeek, GoalType.WORKOUTS_PER_WEEK);
        } catch (SQLException e) {
            // The error is only printed, so the caller gets no signal that the save failed.
            e.printStackTrace();
        }
    }

    /**
     * Builds one goal row for the current user and inserts it with the given type, raw value and
     * week start.
     */
    private void saveGoal(Dao<TrainingGoal, Integer> goalsDao, GoalType goalType, String value, DateTime firstDay) throws SQLException {
        TrainingGoal goal = new TrainingGoal();
        goal.setmUser(mCurrentUser);
        goal.setmGoalType(goalType);
        goal.setmGoalValue(value);
        goal.setmStartDate(firstDay);
        goalsDao.create(goal);
    }
}
