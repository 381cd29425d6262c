/*
 * Opens the app's SQLite file through OrmLiteSqliteOpenHelper, which calls onCreate for a new file
 * and onUpgrade when the stored version is lower than DATABASE_VERSION. Both work from the single
 * TABLES list: onCreate creates each table that is missing, and onUpgrade drops every table and
 * then calls onCreate, so an upgrade empties every table. The getter methods return ORMLite DAOs
 * for the model classes, and resetActiveCoachingMessagesTable empties one table without dropping
 * it.
 */
package com.talrenix.treadclimber.android.databasemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.talrenix.treadclimber.android.model.Achievement;
import com.talrenix.treadclimber.android.model.ActiveCoachingMessage;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.model.AwardType;
import com.talrenix.treadclimber.android.model.CoachingMessage;
import com.talrenix.treadclimber.android.model.FitServicesWorkout;
import com.talrenix.treadclimber.android.model.Product;
import com.talrenix.treadclimber.android.model.TrainingGoal;
import com.talrenix.treadclimber.android.model.TreadClimber;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Week;
import com.talrenix.treadclimber.android.model.Workout;

import java.sql.SQLException;

/**
 * The app's SQLite database through ORMLite: one table per model.
 */
public class DataBaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "tc200.db";
    /** The schema version; SplashActivity keeps the same number in the pref DATABASE_VERSION. */
    public static final int DATABASE_VERSION = 23;

    /**
     * Every model that needs a table must be listed here; a class left out gets no table on create
     * and is not dropped on upgrade.
     */
    private static final Class<?>[] TABLES = {Workout.class, User.class, Award.class, AwardType.class,
            CoachingMessage.class, ActiveCoachingMessage.class, Week.class, TrainingGoal.class,
            TreadClimber.class, Achievement.class, Product.class, FitServicesWorkout.class};

    public DataBaseHelper(Context context) {
        // The null is the cursor factory, so SQLite's default cursors are used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // createTableIfNotExists leaves an existing table as it is instead of failing the
                // whole loop.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // onCreate cannot declare SQLException, so a failure stops the database from opening
            // through an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * An older schema is dropped and built again; the workouts come back with the next sync.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // Passing true makes dropTable ignore errors, so a table missing from the old
                // schema does not stop the others from being dropped.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        // The rebuild goes through onCreate so both methods use the same table list; every stored
        // row is gone afterwards.
        onCreate(database, connectionSource);
    }

    public Dao<Workout, Integer> getNewWorkoutDao() throws SQLException {
        // getDao goes through ORMLite's DaoManager, which caches DAOs by class, so repeated calls
        // return the same DAO.
        return getDao(Workout.class);
    }

    public Dao<User, Integer> getNewUserDao() throws SQLException {
        return getDao(User.class);
    }

    public Dao<Award, Integer> getAwardsDao() throws SQLException {
        return getDao(Award.class);
    }

    public Dao<AwardType, Integer> getAwardTypeDao() throws SQLException {
        return getDao(AwardType.class);
    }

    public Dao<CoachingMessage, Integer> getCoachingMessageDao() throws SQLException {
        return getDao(CoachingMessage.class);
    }

    public Dao<ActiveCoachingMessage, Integer> getActiveCoachingMessageDao() throws SQLException {
        return getDao(ActiveCoachingMessage.class);
    }

    public Dao<Week, Integer> getWeekDao() throws SQLException {
        return getDao(Week.class);
    }

    public Dao<TrainingGoal, Integer> getNewTrainingGoalsDao() throws SQLException {
        return getDao(TrainingGoal.class);
    }

    public Dao<TreadClimber, Integer> getTreadClimberDao() throws SQLException {
        return getDao(TreadClimber.class);
    }

    public Dao<Product, Integer> getProductDao() throws SQLException {
        return getDao(Product.class);
    }

    public Dao<FitServicesWorkout, Integer> getFitServicesWorkoutDao() throws SQLException {
        return getDao(FitServicesWorkout.class);
    }

    public Dao<Achievement, Integer> getAchievementDao() throws SQLException {
        return getDao(Achievement.class);
    }

    /** Empties active_coaching_message before CoachingMessagesService fills it again. */
    public void resetActiveCoachingMessagesTable() {
        try {
            // clearTable deletes every row but keeps the table; a failure is only printed and the
            // old rows stay.
            TableUtils.clearTable(getConnectionSource(), ActiveCoachingMessage.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
