package nautilus.com.bowflexconnectapi.machines;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A TreadClimber workout whose machine name is always "treadclimber". Unlike the other machines it
 * also carries a machineId string, and its distance, speed and burn rate are doubles.
 */
public class Treadclimber extends BaseMachine {


    private DateTime workoutDate;
    private int totalTimeSeconds;
    private int totalCalories;
    private int fitnessScore;
    private double distance;
    private double avgSpeed;
    private double mAvgCalorieBurnRate;
    private int avgHeartRate;
    private int maxHeartRate;
    private int avgHeartRateZone;
    private String machineId;

    public Treadclimber(DateTime workoutDate, int totalTimeSeconds, int totalCalories, int fitnessScore, double distance, double avgSpeed, double avgCalorieBurnRate, int avgHeartRate, int maxHeartRate, int avgHeartRateZone, String machineId) {
        name = "treadclimber";

        this.workoutDate = workoutDate;
        this.totalTimeSeconds = totalTimeSeconds;
        this.totalCalories = totalCalories;
        this.fitnessScore = fitnessScore;
        this.distance = distance;
        this.avgSpeed = avgSpeed;
        this.mAvgCalorieBurnRate = avgCalorieBurnRate;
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
    public double getAvgCalorieBurnrate() {
        return mAvgCalorieBurnRate;
    }

    /**
     * The accessor names spell "Burnrate" with a lowercase r while the field uses "BurnRate".
     * Callers must use the accessor spelling.
     */
    public void setAvgCalorieBurnrate(double mAvgCalorieBurnrate) {
        this.mAvgCalorieBurnRate = mAvgCalorieBurnrate;
    }

    /**
     * Gets the average heart rate.
     */
    public int getAvgHr() {
        return avgHeartRate;
    }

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
        // This is the same date pattern Boost and MaxTrainer use. The three aggregates send
        // workout_date in one format only while they match.
        final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

        // avgCalorieBurnRate, avgSpeed and distance are doubles, and a NaN or infinite one makes
        // put throw. The catch then returns only the keys put before the failure. For example, a
        // NaN avgSpeed drops avg_speed, max_hr, avg_hr_zone, machine_id and distance.
        try {
            jsonObject.put("workout_date", fmt.print(workoutDate));
            jsonObject.put("total_time_seconds", totalTimeSeconds);
            jsonObject.put("total_calories", totalCalories);
            jsonObject.put("fitness_score", fitnessScore);
            jsonObject.put("avg_calorie_burnrate", mAvgCalorieBurnRate);
            jsonObject.put("avg_hr", avgHeartRate);
            jsonObject.put("avg_speed", avgSpeed);
            jsonObject.put("max_hr", maxHeartRate);
            jsonObject.put("avg_hr_zone", avgHeartRateZone);
            // machineId is sent as received from the constructor or setMachineId, without any
            // check.
            jsonObject.put("machine_id", machineId);
            jsonObject.put("distance", distance);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

}
