/*
 * Uploads a list of locally stored workouts to Bowflex Connect, one request at a time. Each
 * request's success callback records the returned workout id on the local database row, moves a
 * shared index forward and starts the next upload, so the uploads run in sequence and never
 * overlap. When the list is used up, or any request fails, the "IS_BOWFLEX_SYNC_IN_PROGRESS"
 * preference is set to false. The index starts at zero in the constructor and is never reset, so
 * one instance makes one pass through its list.
 */
package com.talrenix.treadclimber.android.networking.BowflexCommunication;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.model.FitServicesWorkout;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.Util;

import java.sql.SQLException;
import java.util.List;

import nautilus.com.bowflexconnectapi.BowflexConnection;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexError;
import nautilus.com.bowflexconnectapi.machines.Treadclimber;
import nautilus.com.bowflexconnectapi.request.workouts.AddWorkoutRequest;
import nautilus.com.bowflexconnectapi.response.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BowflexCommunication {

    /**
     * The server's status is lower-cased before it is compared with this value, so "OK" or "Ok"
     * also count as success.
     */
    private static final String BOWFLEX_STATUS_OK = "ok";
    private static final String STATUS_KEY = "status";
    /**
     * Key of the id Bowflex Connect gives the added workout; that id is stored on the local row.
     */
    private static final String WORKOUT_ID_KEY = "workout_id";

    public static final String TAG = BowflexCommunication.class.getSimpleName();

    private Dao<FitServicesWorkout, Integer> mFitServicesWorkoutDao;
    private BowflexConnection connection;
    private AddWorkoutRequest addWorkoutRequest;
    private List<FitServicesWorkout> mWorkoutsList;
    /**
     * Index of the next workout to send. It moves forward only in the success callback, so after a
     * failure it still points at the failed workout.
     */
    private int mWorkoutListCounter;
    private Context mContext;
    private SharedPreferences mSettings;


    public BowflexCommunication(Context context, List<FitServicesWorkout> workoutsList, Dao<FitServicesWorkout, Integer> fitServicesWorkoutDao) {
        this.mContext = context;
        // Preferences file that holds the in-progress flag this class clears when a sync ends.
        mSettings = mContext.getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        mFitServicesWorkoutDao = fitServicesWorkoutDao;
        mWorkoutsList = workoutsList;

        connection = BowflexConnection.getInstance(context);
        // One request object is built here and reused for every workout in the list.
        addWorkoutRequest = new AddWorkoutRequest(connection);
        mWorkoutListCounter = 0;
    }

    /**
     * Method to sync the unsynced workouts with Bowflex Connect.
     */
    public void syncWorkoutsWithBowflexConnect() {
        // With an empty list, or once every entry has been sent, no request is made and only the
        // flag is cleared. Example: with 3 workouts, indexes 0, 1 and 2 are sent, and at index 3
        // the else branch runs.
        if (mWorkoutsList.size() > mWorkoutListCounter) {

            addWorkoutRequest.doRequest(getMachine(mWorkoutsList.get(mWorkoutListCounter)),
                    new Response() {
                        @Override
                        public void successful(JSONObject response) {
                            // The index has not moved yet, so this reads the same workout that was
                            // just sent.
                            BowflexCommunication.this.handleServerResponse(mWorkoutsList.get(mWorkoutListCounter), response);
                            // The chain goes on even when the status is not ok or the JSON cannot
                            // be read, because handleServerResponse only logs those cases; such a
                            // workout stays unmarked.
                            mWorkoutListCounter++;
                            syncWorkoutsWithBowflexConnect();
                        }
                        @Override
                        public void error(BowflexError error) {
                            // On error the chain stops here and the in-progress flag is cleared, so
                            // the workouts left unsynced are sent with the next sync.
                            Log.d(TAG, "DEBUG - workout NOT synced with Bowflex Connect");
                            // commit() writes the flag synchronously before the callback returns.
                            mSettings.edit().putBoolean("IS_BOWFLEX_SYNC_IN_PROGRESS", false).commit();
                        }
                    });
        }
        else {
            //finished all workouts
            mSettings.edit().putBoolean("IS_BOWFLEX_SYNC_IN_PROGRESS", false).commit();
        }
    }

    /**
     * method to handle Bowflex response when adding a workout for syncing
     */
    private void handleServerResponse(FitServicesWorkout fitWorkout, JSONObject response) {
        try {
            // If "status" or "workout_id" is missing, a JSONException is thrown and the workout is
            // left unmarked.
            if(response.getString(STATUS_KEY).toLowerCase().equals(BOWFLEX_STATUS_OK)) {
                markWorkoutsAsSyncedWithBowflexConnect(fitWorkout, response.getInt(WORKOUT_ID_KEY));
            }
            else {
                Log.d(TAG, "DEBUG - workout NOT synced with Bowflex Connect");
            }
        } catch (JSONException e) {
            Log.d(TAG, "DEBUG - workout NOT synced with Bowflex Connect, error getting JSON DATA");
            e.printStackTrace();
        }
    }

    /**
     * Method that returns the Treadclimber object that is sent to Bowflex Connect
     * when adding a workout.
     */
    private Treadclimber getMachine(FitServicesWorkout fitWorkout) {
        Workout workout = fitWorkout.getmWorkout();
        // Distance, speed and calorie burn rate are computed by Util from the workout, and the
        // machine id is a fixed constant.
        return new Treadclimber(
                workout.getmWorkoutDate(),
                workout.getmElapsedTime(),
                workout.getmCalories(),
                workout.getmFitnessScore(),
                Util.getWorkoutDistanceInMiles(workout),
                Util.getWorkoutSpeedInMiles(workout),
                Util.getAvgCalorieBurnRate(workout),
                workout.getmAvgHeartRate(),
                workout.getmMaxHeartRate(),
                workout.getmAvgHeartRateZone(),
                Constants.TC_MACHINE_ID);
    }

    /**
     * method for marking workout as synced with Bowflex Connect
     */
    private void markWorkoutsAsSyncedWithBowflexConnect(FitServicesWorkout fitServicesWorkout, int bowflexWorkoutId) {
        Log.d(TAG, "DEBUG - MARKING WORKOUTS SYNCED WITH BOWFLEX, NEW WORKOUT ID: " + bowflexWorkoutId);
        try {
            // The row is read again before it is marked, so that another service's mark made
            // meanwhile stays.
            mFitServicesWorkoutDao.refresh(fitServicesWorkout);
            fitServicesWorkout.setmIsSyncedWithBowflex(true);
            // The synced flag and the Bowflex id are set together and written in one update.
            fitServicesWorkout.setmBowflexConnectId(bowflexWorkoutId);
            mFitServicesWorkoutDao.update(fitServicesWorkout);
            Log.d(TAG, "DEBUG - workout synced with Bowflex Connect");
        } catch (SQLException e) {
            Log.d(TAG, "DEBUG - workout NOT synced with Bowflex Connect, error updating table");
            e.printStackTrace();
        }
    }
}
