/*
 * Holds the summary of one Treadclimber workout and turns it into a JSON object in getAggregate,
 * with the machine name fixed to the TREADCLIMBER constant. It mixes types: time, calories, score
 * and heart figures are ints, distance, speed and burn rate are doubles, and the machine id is a
 * String. The constructor sets every field, the setters can replace any of them, and getAggregate
 * reads the current values.
 */
package nautilus.com.bowflexconnectapi.machines;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import static nautilus.com.bowflexconnectapi.Constants.TREADCLIMBER;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_AVG_CALORIES;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_AVG_HR;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_AVG_HR_ZONE;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_AVG_SPEED;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_DISTANCE;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_FITNESS_SCORE;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_MACHINE_ID;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_MAX_HR;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_TOTAL_CALORIES;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_TOTAL_TIME;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_WORKOUT_DATE;

public class Treadclimber extends BaseMachine {


    private DateTime workoutDate;
    private int totalTimeSeconds;
    private int totalCalories;
    private int fitnessScore;
    /**
     * Kept as a double, unlike Boost's float distance, so no float-to-double widening digits
     * appear in the JSON.
     */
    private double distance;
    private double avgSpeed;
    /**
     * This is a double here, while MaxTrainer sends the same key, ADD_AVG_CALORIES, as an int.
     * JSON from the two classes can therefore differ in number form, such as 7.5 against 7.
     */
    private double avgCalorieBurnRate;
    private int avgHeartRate;
    private int maxHeartRate;
    private int avgHeartRateZone;
    /**
     * The only reference-typed figure besides the date; the constructor and setter accept null.
     */
    private String machineId;

    public Treadclimber(DateTime workoutDate, int totalTimeSeconds, int totalCalories, int fitnessScore, double distance, double avgSpeed, double avgCalorieBurnRate, int avgHeartRate, int maxHeartRate, int avgHeartRateZone, String machineId) {
        // The inherited name field is set from a constant, so every instance gets the same name
        // regardless of the arguments.
        name = TREADCLIMBER;

        this.workoutDate = workoutDate;
        this.totalTimeSeconds = totalTimeSeconds;
        this.totalCalories = totalCalories;
        this.fitnessScore = fitnessScore;
        this.distance = distance;
        this.avgSpeed = avgSpeed;
        this.avgCalorieBurnRate = avgCalorieBurnRate;
        this.avgHeartRate = avgHeartRate;
        this.maxHeartRate = maxHeartRate;
        this.avgHeartRateZone = avgHeartRateZone;
        this.machineId = machineId;
    }

    /**
     * Gets the machine id of the treadclimber.
     */
    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String mMachineId) {
        this.machineId = mMachineId;
    }

    /**
     * Gets the workout date as a DateTime.
     */
    public DateTime getWorkoutDate() {
        return workoutDate;
    }

    public void setWorkoutDate(DateTime mWorkoutDate) {
        this.workoutDate = mWorkoutDate;
    }

    /**
     * Gets the total time the workout lasted, in seconds.
     */
    public int getTotalTimeSeconds() {
        return totalTimeSeconds;
    }

    public void setTotalTimeSeconds(int mTotalTimeSeconds) {
        this.totalTimeSeconds = mTotalTimeSeconds;
    }

    /**
     * Gets the total calories burned during the workout.
     */
    public int getTotalCalories() {
        return totalCalories;
    }

    public void setTotalCalories(int mTotalCalories) {
        this.totalCalories = mTotalCalories;
    }

    /**
     * Gets the fitness score.
     */
    public int getFitnessScore() {
        return fitnessScore;
    }

    public void setFitnessScore(int mFitnessScore) {
        this.fitnessScore = mFitnessScore;
    }

    /**
     * Gets the distance during the workout.
     */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double mDistance) {
        this.distance = mDistance;
    }

    /**
     * Gets the average speed of the workout.
     */
    public double getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(double mAvgSpeed) {
        this.avgSpeed = mAvgSpeed;
    }

    /**
     * Gets the average calorie burn rate.
     */
    public double getAvgCalorieBurnRate() {
        return avgCalorieBurnRate;
    }

    public void setAvgCalorieBurnRate(double avgCalorieBurnRate) {
        this.avgCalorieBurnRate = avgCalorieBurnRate;
    }

    /**
     * Gets the average heart rate.
     */
    public int getAvgHr() {
        return avgHeartRate;
    }

    /**
     * setAvgHr writes avgHeartRate; the accessor names use Hr, while the fields spell out
     * HeartRate.
     */
    public void setAvgHr(int mAvgHr) {
        this.avgHeartRate = mAvgHr;
    }

    /**
     * Gets the maximum heart rate reached during the workout.
     */
    public int getMaxHr() {
        return maxHeartRate;
    }

    public void setMaxHr(int mMaxHr) {
        this.maxHeartRate = mMaxHr;
    }

    /**
     * Gets the average heart rate zone.
     */
    public int getAvgHrZone() {
        return avgHeartRateZone;
    }

    public void setAvgHrZone(int mAvgHrZone) {
        this.avgHeartRateZone = mAvgHrZone;
    }

    /**
     * Retrieves a JSONObject of the workout
     */
    @Override
    public JSONObject getAggregate() {
        JSONObject jsonObject = new JSONObject();
        // Same pattern as the other machines: 24-hour hours, whole seconds and no zone suffix, so
        // a workout at 2:30:45.900 PM is sent with time part 14:30:45.
        final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

        try {
            jsonObject.put(ADD_WORKOUT_DATE, fmt.print(workoutDate));
            jsonObject.put(ADD_TOTAL_TIME, totalTimeSeconds);
            jsonObject.put(ADD_TOTAL_CALORIES, totalCalories);
            jsonObject.put(ADD_FITNESS_SCORE, fitnessScore);
            // avgCalorieBurnRate is a double. NaN or infinity here makes put throw, and the catch
            // then returns the object without this key or any key after it.
            jsonObject.put(ADD_AVG_CALORIES, avgCalorieBurnRate);
            jsonObject.put(ADD_AVG_HR, avgHeartRate);
            // avgSpeed is a double like distance and fails the same way on NaN or infinity, losing
            // itself and the keys that follow.
            jsonObject.put(ADD_AVG_SPEED, avgSpeed);
            jsonObject.put(ADD_MAX_HR, maxHeartRate);
            jsonObject.put(ADD_AVG_HR_ZONE, avgHeartRateZone);
            // With org.json, putting a null value removes the key instead of storing JSON null, so
            // a null machineId leaves this key out entirely.
            jsonObject.put(ADD_MACHINE_ID, machineId);
            // distance is written last, so a failure in any earlier put also drops it.
            jsonObject.put(ADD_DISTANCE, distance);
        } catch (JSONException e) {
            // The exception is only printed, and the method still returns normally with the keys
            // put so far.
            e.printStackTrace();
        }

        // A fresh object is returned on each call, built from the current field values.
        return jsonObject;
    }

}
