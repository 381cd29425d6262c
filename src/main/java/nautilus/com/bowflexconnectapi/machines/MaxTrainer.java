/*
 * Carries the summary of one MaxTrainer-style workout, 21 int figures plus the workout date, and
 * serialises them to a JSON object in getAggregate. Unlike Boost and Treadclimber, the machine
 * name is taken from the first constructor argument, so one class can serve more than one machine
 * type. Values come in through the positional constructor and can be replaced one at a time by the
 * setters. They are read back either through the getters or all at once when getAggregate builds
 * the JSON.
 */
package nautilus.com.bowflexconnectapi.machines;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_AVG_CALORIES;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_AVG_HEART_RATE_MEASURE_TIME;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_AVG_HR;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_AVG_LEVEL;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_AVG_POWER;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_AVG_RPM;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_AVG_WATTS;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_HIGHEST_BURN_RATE;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_INTERVAL_AVG_BURN_RATE;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_INTERVAL_DONE;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_MAX_HR;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_MAX_POWER;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_MAX_RPM;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_MAX_WATTS;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_PROGRAM_ID;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_RECORD_ID;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_RESISTANCE;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_TOTAL_CALORIES;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_TOTAL_TIME;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_USER_INDEX;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_WORKOUT_COMPLETED;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_WORKOUT_DATE;

public class MaxTrainer extends BaseMachine{

    /**
     * The stored DateTime keeps its zone and milliseconds, but getAggregate sends only a
     * second-precision string without the zone.
     */
    private DateTime workoutDate;
    private int totalTimeSeconds;
    private int totalCalories;
    private int programId;
    private int avgCalorieBurnRate;
    private int avgHeartRate;
    private int avgLevel;
    private int avgRPM;
    private int avgWatts;
    private int maxHeartRate;
    private int maxRPM;
    private int maxWatts;
    private int intervalAvgBurnRate;
    private int intervalDone;
    private int highestBurnRate;
    private int userIndex;
    private int avgHeartRateMeasureTime;
    private int avgPower;
    private int avgResistance;
    /**
     * Stored and sent as an int rather than a boolean, so the JSON carries whatever number the
     * caller supplied.
     */
    private int workoutCompleted;
    private int maxPower;
    private int recordId;
    /**
     * All 21 figures after the date are plain ints taken by position. Swapping two neighbouring
     * arguments, for example avgRPM and avgWatts, still compiles and silently files each value
     * under the other's JSON key. No argument is range-checked.
     */
    public MaxTrainer(String maxTrainerType, DateTime workoutDate, int totalTimeSeconds, int totalCalories, int programId, int avgCalorieBurnRate, int avgHeartRate, int avgLevel, int avgRPM, int avgWatts, int maxHeartRate, int maxRPM, int maxWatts, int intervalAvgBurnRate, int intervalDone, int highestBurnRate, int userIndex, int avgHeartRateMeasureTime, int avgPower, int avgResistance, int workoutCompleted, int maxPower, int recordId) {

        // The name comes from maxTrainerType rather than a constant, and whatever string is
        // passed, null included, is stored as given.
        name = maxTrainerType;
        this.workoutDate = workoutDate;
        this.totalTimeSeconds = totalTimeSeconds;
        this.totalCalories =  totalCalories;
        this.avgCalorieBurnRate = avgCalorieBurnRate;
        this.avgHeartRate = avgHeartRate;
        this.programId =  programId;

        this.avgLevel = avgLevel;
        this.avgRPM = avgRPM;
        this.avgWatts = avgWatts;

        this.maxHeartRate = maxHeartRate;
        this.maxRPM = maxRPM;
        this.maxWatts = maxWatts;

        this.intervalAvgBurnRate = intervalAvgBurnRate;
        this.intervalDone = intervalDone;
        this.highestBurnRate = highestBurnRate;

        this.userIndex = userIndex;
        this.avgHeartRateMeasureTime = avgHeartRateMeasureTime;

        this.avgPower = avgPower;
        this.avgResistance = avgResistance;
        this.workoutCompleted = workoutCompleted;
        this.maxPower = maxPower;
        this.recordId = recordId;

    }

     // gets
    public DateTime getWorkoutDate(){
        return this.workoutDate;
    }

    public int getTotalTimeSeconds(){
        return this.totalTimeSeconds;
    }

    public int getTotalCalories(){
        return this.totalCalories;
    }

    public int getProgramId(){
        return this.programId;
    }

    public int getAvgCalorieBurnRate(){
        return this.avgCalorieBurnRate;
    }

    /**
     * getAvgHr and getAvgHeartRate both read avgHeartRate, so they always return the same value.
     */
    public int getAvgHr(){
        return this.avgHeartRate;
    }

    public int getAvgLevel(){
        return this.avgLevel;
    }

    public int getAvgRPM(){
        return this.avgRPM;
    }

    /**
     * getAvgWatt and getAvgWatts are two names for the same avgWatts field.
     */
    public int getAvgWatt(){
        return this.avgWatts;
    }

    public int getMaxHeartRate(){
        return this.maxHeartRate;
    }

    public int getMaxRPM(){
        return this.maxRPM;

    }
    public int getMaxWatts(){
        return this.maxWatts;
    }

    public int getAvgHeartRate(){
        return this.avgHeartRate;
    }
    public int getAvgWatts(){
        return this.avgWatts;
    }
    public int getIntervalAvgBurnRate(){
        return this.intervalAvgBurnRate;
    }
    public int getIntervalDone(){
        return this.intervalDone;
    }
    public int getHighestBurnRate(){
        return this.highestBurnRate;
    }
    public int getUserIndex(){
        return this.userIndex;
    }
    public int getAvgHeartRateMeasureTime(){
        return this.avgHeartRateMeasureTime;
    }
    public int getAvgPower(){
        return this.avgPower;
    }
    public int getAvgResistance(){
        return this.avgResistance;
    }

    public int getWorkoutCompleted(){
        return this.workoutCompleted;
    }
    public int getMaxPower(){
        return this.maxPower;
    }
    public int getRecordId(){
        return this.recordId;
    }
    // sets

    public void setWorkoutDate(DateTime mWorkoutDate){
        this.workoutDate = mWorkoutDate;
    }

    /**
     * The setters store values unchecked, so a zero or negative time, for example, passes
     * unchanged into the JSON.
     */
    public void setTotalTimeSeconds(int mTotalTimeSeconds){
        this.totalTimeSeconds = mTotalTimeSeconds;
    }

    public void setTotalCalories(int mTotalCalories){
        this.totalCalories = mTotalCalories;
    }

    public void setProgramId(int programId){
        this.programId = programId;
    }

    public void setAvgCalorieBurnRate(int mAvgCalorieBurnRate){
        this.avgCalorieBurnRate = mAvgCalorieBurnRate;
    }

    /**
     * setAvgHr and setAvgHeartRate write the same field. The last call through either one wins,
     * and both getter names see the result.
     */
    public void setAvgHr(int mAvgHr){
        this.avgHeartRate = mAvgHr;
    }

    public void setAvgLevel(int mAvgLevel){
        this.avgLevel = mAvgLevel;
    }

    public void setAvgRPM(int mAvgRPM){ this.avgRPM = mAvgRPM;}

    /**
     * setAvgWatt writes the same field as setAvgWatts, so either name overwrites avgWatts.
     */
    public void setAvgWatt(int mAvgWatt){
        this.avgWatts = mAvgWatt;
    }

    public void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public void setMaxRPM(int maxRPM) {
        this.maxRPM = maxRPM;
    }

    public void setMaxWatts(int maxWatts) {
        this.maxWatts = maxWatts;
    }

    public void setAvgHeartRate(int avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }

    public void setAvgWatts(int avgWatts) {
        this.avgWatts = avgWatts;
    }

    public void setIntervalAvgBurnRate(int intervalAvgBurnRate) {
        this.intervalAvgBurnRate = intervalAvgBurnRate;
    }

    public void setIntervalDone(int intervalDone) {
        this.intervalDone = intervalDone;
    }

    public void setHighestBurnRate(int highestBurnRate) {
        this.highestBurnRate = highestBurnRate;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public void setAvgHeartRateMeasureTime(int avgHeartRateMeasureTime) {
        this.avgHeartRateMeasureTime = avgHeartRateMeasureTime;
    }

    public void setAvgPower(int avgPower) {
        this.avgPower = avgPower;
    }

    public void setAvgResistance(int avgResistance) {
        this.avgResistance = avgResistance;
    }

    public void setWorkoutCompleted(int workoutCompleted) {
        this.workoutCompleted = workoutCompleted;
    }

    public void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    @Override
    public JSONObject getAggregate() {
        // JSON keys are the ADD_* constants, apart from the field names, for example workoutCompleted
        // goes out as "completed" and avgHeartRate as "avg_hr". Renaming a field leaves the JSON
        // unchanged, but editing a constant changes what is sent.
        JSONObject jsonObject = new JSONObject();
        // Uses the 24-hour pattern with no zone or milliseconds, so a DateTime at 9:07:03.999 PM
        // is sent with time part 21:07:03, truncated rather than rounded.
        final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

        try {
            // fmt.print renders the DateTime in its own zone. Two DateTimes for the same instant
            // in different zones therefore produce different strings.
            jsonObject.put(ADD_WORKOUT_DATE, fmt.print(workoutDate));
            jsonObject.put(ADD_TOTAL_TIME, totalTimeSeconds);
            jsonObject.put(ADD_TOTAL_CALORIES, totalCalories);

            // JSON object members are unordered by the JSON standard, so the order of these puts
            // carries no meaning for whoever reads the result.
            jsonObject.put(ADD_PROGRAM_ID, programId);

            //avg
            jsonObject.put(ADD_AVG_CALORIES, avgCalorieBurnRate);
            // Sends avgHeartRate, the field shared by getAvgHr and getAvgHeartRate, so a value set
            // through either setter appears here.
            jsonObject.put(ADD_AVG_HR, avgHeartRate);
            jsonObject.put(ADD_AVG_LEVEL, avgLevel);
            jsonObject.put(ADD_AVG_RPM, avgRPM);
            // avgWatts is the field behind both setAvgWatt and setAvgWatts.
            jsonObject.put(ADD_AVG_WATTS, avgWatts);



            //max
            jsonObject.put(ADD_MAX_HR, maxHeartRate);
            jsonObject.put(ADD_MAX_RPM, maxRPM);
            jsonObject.put(ADD_MAX_WATTS, maxWatts);

           //interval
            jsonObject.put(ADD_INTERVAL_AVG_BURN_RATE, intervalAvgBurnRate);
            jsonObject.put(ADD_INTERVAL_DONE, intervalDone);

            jsonObject.put(ADD_HIGHEST_BURN_RATE, highestBurnRate);
            jsonObject.put(ADD_USER_INDEX, userIndex);
            jsonObject.put(ADD_AVG_HEART_RATE_MEASURE_TIME, avgHeartRateMeasureTime);
            jsonObject.put(ADD_AVG_POWER, avgPower);
            // avgResistance goes out under ADD_RESISTANCE rather than an average-named key, so
            // anyone reading the JSON must look for it there.
            jsonObject.put(ADD_RESISTANCE, avgResistance);
            // workoutCompleted is written as a JSON number, for example 1, not as true or false.
            jsonObject.put(ADD_WORKOUT_COMPLETED, workoutCompleted);
            jsonObject.put(ADD_MAX_POWER, maxPower);
            // recordId is the last key. With it, every constructor argument except the machine
            // name has been put into the JSON; the name is not added here.
            jsonObject.put(ADD_RECORD_ID, recordId);


        } catch (JSONException e) {
            // A JSONException is only printed. The caller still receives the object with the keys
            // put before the failure and cannot tell that it is incomplete.
            e.printStackTrace();
        }

        // A new JSONObject is built on every call, so later setter calls never change an object
        // that has already been returned.
        return jsonObject;
    }
}
