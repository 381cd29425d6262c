/*
 * Talks to the Google Fit REST endpoints through Volley and keeps the access token and a connected
 * flag in the TREAD_CLIMBER_PREFERENCES shared preferences. connect posts to signin and stores the
 * returned token. syncWorkoutDataWithGoogleFit builds one JSON session per workout with
 * buildSession and sends each through post, which adds the stored token as a bearer token.
 * disconnect removes the token. post reads the token each time it sends, so sessions posted after
 * connect's response carry the new token.
 */
package com.talrenix.treadclimber.android.googlefitcommunication;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrenix.treadclimber.android.model.FitServicesWorkout;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.networking.BearerJsonRequest;
import com.talrenix.treadclimber.android.networking.VolleyErrorHelper;
import com.talrenix.treadclimber.android.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import nautilus.com.bowflexconnectapi.BowflexConnection;

/**
 * The Google Fit account: sign-in, one session posted per workout (with the data the
 * GOOGLE_FIT_* switches allow) and sign-out. The system property googlefit.base_address points it
 * at another server, such as a stand-in on this machine.
 */
public class GoogleFitCommunication {

    private static final String TAG = GoogleFitCommunication.class.getSimpleName();
    private static final String BASE_ADDRESS = "https://www.googleapis.com/fitness/v1/users/me/";

    private final Context mContext;
    private final SharedPreferences mSettings;

    public GoogleFitCommunication(Context context) {
        mContext = context;
        mSettings = context.getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
    }

    private static String getAddress(String method) {
        // The property is read on every call, so changing it at run time redirects the next
        // request; the method name is added to the end of the base, as in sessions.
        return System.getProperty("googlefit.base_address", BASE_ADDRESS) + method;
    }

    /** Signs in; once granted, Google Fit is connected and onConnected hears of it. */
    public void connect(final Runnable onConnected, Response.ErrorListener onFailure) {
        // The request body is an empty JSON object; the listener below runs only when the request
        // succeeds.
        post("signin", new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // commit writes synchronously, so the token is stored before onConnected runs and
                // posts anything.
                mSettings.edit().putString("GOOGLE_FIT_TOKEN", response.optString("access_token"))
                        .putBoolean("IS_GOOGLE_FIT_CONNECTED", true).commit();
                onConnected.run();
            }
        }, onFailure);
    }

    /** Posts each workout's session; the callers mark the rows synced. */
    public void syncWorkoutDataWithGoogleFit(List<FitServicesWorkout> workouts) {
        for (FitServicesWorkout fitServicesWorkout : workouts) {
            try {
                // A null success listener means each response is ignored; only failures are
                // logged, and nothing here retries or marks a workout.
                post("sessions", buildSession(fitServicesWorkout.getmWorkout()), null, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Workout not sent to Google Fit: " + VolleyErrorHelper.getMessage(error, mContext));
                    }
                });
            } catch (JSONException e) {
                // A workout whose session cannot be built is skipped, and the loop goes on with
                // the next one.
                e.printStackTrace();
            }
        }
    }

    private JSONObject buildSession(Workout workout) throws JSONException {
        JSONObject session = new JSONObject();
        // getMillis gives epoch milliseconds, the unit the start and end fields use.
        long start = workout.getmWorkoutDate().getMillis();
        session.put("activity", "treadclimber");
        session.put("start_time_millis", start);
        // Each GOOGLE_FIT_* switch defaults to true, so a switch that was never set still sends
        // its field.
        if (mSettings.getBoolean("GOOGLE_FIT_TIME", true)) {
            // The elapsed time is multiplied by 1000, so 1800 gives an end 1,800,000 ms after the
            // start; the long literal keeps the product in long arithmetic.
            session.put("end_time_millis", start + workout.getmElapsedTime() * 1000L);
        }
        if (mSettings.getBoolean("GOOGLE_FIT_CALORIES", true)) {
            session.put("calories", workout.getmCalories());
        }
        if (mSettings.getBoolean("GOOGLE_FIT_AVG_HEART_RATE", true)) {
            session.put("average_heart_rate", workout.getmAvgHeartRate());
        }
        if (mSettings.getBoolean("GOOGLE_FIT_DISTANCE", true)) {
            // Util gives kilometres and the field wants metres, so 2.5 becomes 2500.
            session.put("distance_meters", Util.getWorkoutDistanceInKilometers(workout) * 1000);
        }
        return session;
    }

    /** Signs out: Google Fit is no longer connected, and the Google Fit screen closes. */
    public void disconnect() {
        // Removing the token and clearing the flag in one commit keeps them in step.
        mSettings.edit().remove("GOOGLE_FIT_TOKEN").putBoolean("IS_GOOGLE_FIT_CONNECTED", false).commit();
        // Only an Activity can be finished; from any other context, signing out just clears the
        // preferences.
        if (mContext instanceof Activity) {
            ((Activity) mContext).finish();
        }
    }

    private void post(String method, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Each request goes on the queue from BowflexConnection.getInstance, and the token is read
        // when the request is built, so a later connect or disconnect affects only requests posted
        // after it.
        BowflexConnection.getInstance(mContext).getRequestQueue().add(new BearerJsonRequest(getAddress(method), body,
                mSettings.getString("GOOGLE_FIT_TOKEN", ""), listener, errorListener));
    }
}
