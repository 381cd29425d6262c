/*
 * Holds one Boost workout's summary (date, duration, calories, steps and distance) and turns it
 * into a JSON object in getAggregate, the override inherited through BaseMachine. The constructor
 * fixes the machine name to the BOOST constant. The setters can replace any figure later, and
 * getAggregate reads whatever values are current when it is called.
 */
package nautilus.com.bowflexconnectapi.machines;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import static nautilus.com.bowflexconnectapi.Constants.BOOST;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_DISTANCE;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_STEPS;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_TOTAL_CALORIES;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_TOTAL_TIME;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_WORKOUT_DATE;

public class Boost extends BaseMachine {

    private DateTime mWorkoutDate;
    private int mTotalTimeSeconds;
    private int mTotalCalories;
    private int mSteps;
    private float mDistance;

    public Boost(DateTime workoutDate, int totalTimeSeconds, int totalCalories, int steps, float distance) {
        // name is the inherited field; it comes from a constant rather than a parameter, so every
        // Boost carries the same name whatever arguments are passed.
        name = BOOST;
        mWorkoutDate = workoutDate;
        mTotalTimeSeconds = totalTimeSeconds;
        mTotalCalories = totalCalories;
        mSteps = steps;
        mDistance = distance;
    }

    public DateTime getWorkoutDate() {
        return mWorkoutDate;
    }

    public void setWorkoutDate(DateTime mWorkoutDate) {
        this.mWorkoutDate = mWorkoutDate;
    }

    public int getTotalTimeSeconds() {
        return mTotalTimeSeconds;
    }

    public void setTotalTimeSeconds(int mTotalTimeSeconds) {
        this.mTotalTimeSeconds = mTotalTimeSeconds;
    }

    public int getTotalCalories() {
        return mTotalCalories;
    }

    public void setTotalCalories(int mTotalCalories) {
        this.mTotalCalories = mTotalCalories;
    }

    public int getSteps() {
        return mSteps;
    }

    public void setSteps(int mSteps) {
        this.mSteps = mSteps;
    }

    public float getDistance() {
        return mDistance;
    }

    public void setDistance(float mDistance) {
        this.mDistance = mDistance;
    }

    @Override
    public JSONObject getAggregate() {
        JSONObject jsonObject = new JSONObject();
        // HH is the 24-hour field, and the pattern has no milliseconds or zone, so a workout at
        // 2:05:09.500 PM has its time part printed as 14:05:09.
        final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

        try {
            jsonObject.put(ADD_WORKOUT_DATE, fmt.print(mWorkoutDate));
            jsonObject.put(ADD_TOTAL_TIME, mTotalTimeSeconds);
            jsonObject.put(ADD_TOTAL_CALORIES, mTotalCalories);
            jsonObject.put(ADD_STEPS, mSteps);
            // getDistance returns a float, which is widened to double for put, so 1.1f is written
            // as 1.100000023841858. A NaN or infinite distance makes put throw, and the catch then
            // returns the object with the first four keys but no distance.
            jsonObject.put(ADD_DISTANCE, getDistance());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
