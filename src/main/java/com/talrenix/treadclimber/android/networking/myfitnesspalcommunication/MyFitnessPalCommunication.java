/*
 * Talks to MyFitnessPal over Volley: connect obtains an access token and stores it in shared
 * preferences, and syncWorkoutsToMyFitnessPal posts the given workouts one request at a time.
 * Every request goes through post, which wraps the stored token in a BearerJsonRequest, so connect
 * must have succeeded before workouts are sent. The position in the list lives in
 * mWorkoutListCounter and advances only on success. The IS_MFP_SYNC_IN_PROGRESS preference is set
 * false when the list ends or a post fails.
 */
package com.talrenix.treadclimber.android.networking.myfitnesspalcommunication;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.model.FitServicesWorkout;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.networking.BearerJsonRequest;
import com.talrenix.treadclimber.android.networking.VolleyErrorHelper;
import com.talrenix.treadclimber.android.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.List;

import nautilus.com.bowflexconnectapi.BowflexConnection;

/**
 * The MyFitnessPal account: sign-in, and the workouts posted to the diary as exercises, one after
 * the other. A posted workout is marked synced; a failure stops the run, and the rest go with the
 * next sync. The system property myfitnesspal.base_address points it at another server, such as a
 * stand-in on this machine.
 */
public class MyFitnessPalCommunication {

    private static final String TAG = MyFitnessPalCommunication.class.getSimpleName();
    private static final String BASE_ADDRESS = "https://api.myfitnesspal.com/v2/";

    private final Context mContext;
    private final SharedPreferences mSettings;
    private List<FitServicesWorkout> mWorkoutsList;
    private Dao<FitServicesWorkout, Integer> mFitServicesWorkoutDao;
    /**
     * Index of the next workout to post; it belongs to this instance, so a later call on the same
     * object carries on from where the last run stopped.
     */
    private int mWorkoutListCounter = 0;

    public MyFitnessPalCommunication(Context context, List<FitServicesWorkout> workoutsList,
                                     Dao<FitServicesWorkout, Integer> fitServicesWorkoutDao) {
        mContext = context;
        // Same preferences file as the sync service, so the token and the progress flags are
        // shared with it.
        mSettings = context.getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        mWorkoutsList = workoutsList;
        mFitServicesWorkoutDao = fitServicesWorkoutDao;
    }

    /** For signing in. */
    public MyFitnessPalCommunication(Context context) {
        this(context, null, null);
    }

    private static String getAddress(String method) {
        // The base comes from the system property when it is set, else from BASE_ADDRESS, and the
        // method is appended directly, so the base must end with a slash: "diary/exercises"
        // becomes the base followed by "diary/exercises".
        return System.getProperty("myfitnesspal.base_address", BASE_ADDRESS) + method;
    }

    /** Signs in with the app's client id; once granted, MyFitnessPal is connected. */
    public void connect(final Runnable onConnected, Response.ErrorListener onFailure) {
        try {
            post("oauth2/token", new JSONObject().put("client_id", Constants.MY_FITNESS_PAL_CLIENT_ID),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // commit writes synchronously, so the token is stored before
                            // onConnected runs and any post it starts uses that token.
                            mSettings.edit().putString("MY_FITNESS_PAL_TOKEN", response.optString("access_token"))
                                    .putBoolean("MY_FITNESS_PAL_CONNECTED", true).commit();
                            onConnected.run();
                        }
                    }, onFailure);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void syncWorkoutsToMyFitnessPal() {
        // The end of a run: reached after the last success, or at once for an empty list; either
        // way the progress flag is cleared.
        if (mWorkoutListCounter >= mWorkoutsList.size()) {
            mSettings.edit().putBoolean("IS_MFP_SYNC_IN_PROGRESS", false).commit();
            return;
        }
        final FitServicesWorkout fitServicesWorkout = mWorkoutsList.get(mWorkoutListCounter);
        postWorkout(fitServicesWorkout.getmWorkout(), new PostMyFitnessPalWorkoutListener() {
            @Override
            public void onSuccess(String orderId) {
                try {
                    // Read again first, so that another service's mark made meanwhile stays.
                    mFitServicesWorkoutDao.refresh(fitServicesWorkout);
                    fitServicesWorkout.setmIsSyncedWithMyFitnessPal(true);
                    mFitServicesWorkoutDao.update(fitServicesWorkout);
                } catch (SQLException e) {
                    // A failed database write is only logged; the counter still moves on, so this
                    // workout's row stays unmarked while the run continues.
                    e.printStackTrace();
                }
                mWorkoutListCounter++;
                // Called from the response callback rather than in a loop, so only one request is
                // in flight and the next one starts after the previous one has answered.
                syncWorkoutsToMyFitnessPal();
            }

            @Override
            public void onFailure(VolleyError error) {
                Log.d(TAG, "Workout not sent to MyFitnessPal: " + VolleyErrorHelper.getMessage(error, mContext));
                // The counter is not advanced, so calling again on this object retries the same
                // workout.
                mSettings.edit().putBoolean("IS_MFP_SYNC_IN_PROGRESS", false).commit();
            }

            @Override
            public void onParsingObjectFailure(String error) {
                Log.d(TAG, "Workout not sent to MyFitnessPal: " + error);
                mSettings.edit().putBoolean("IS_MFP_SYNC_IN_PROGRESS", false).commit();
            }
        });
    }

    private void postWorkout(Workout workout, final PostMyFitnessPalWorkoutListener listener) {
        JSONObject exercise;
        try {
            // The exercise body: the app's exercise id, the workout's day formatted as yyyy-MM-dd
            // in the DateTime's own time zone, its elapsed time and its calories.
            exercise = new JSONObject().put("exercise_id", Constants.MY_FITNESS_PAL_EXERCISE_ID)
                    .put("date", workout.getmWorkoutDate().toString("yyyy-MM-dd"))
                    .put("duration_seconds", workout.getmElapsedTime())
                    .put("calories", workout.getmCalories());
        } catch (JSONException e) {
            // A failure to build the body ends the run through onParsingObjectFailure, just as a
            // network error does.
            listener.onParsingObjectFailure(e.getMessage());
            return;
        }
        post("diary/exercises", exercise, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The id of the created diary entry is handed on as orderId.
                listener.onSuccess(response.optString("id"));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(error);
            }
        });
    }

    private void post(String method, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The token is read at each request, so a token saved by a later connect takes effect at
        // once.
        BowflexConnection.getInstance(mContext).getRequestQueue().add(new BearerJsonRequest(getAddress(method), body,
                mSettings.getString("MY_FITNESS_PAL_TOKEN", ""), listener, errorListener));
    }
}
