/*
 * Holds the fixed strings the request classes share: the service root address, the endpoint names
 * passed to the queueing methods, and the JSON keys each request body is built from. The request
 * classes import these statically and use them in buildObject and processResponse, so changing a
 * value changes what is sent or read on the wire. Several constants share one value, such as the
 * three machine keys. The preference names sit beside them but are not read by the request classes
 * here.
 */
package nautilus.com.bowflexconnectapi.request;

public class PrivateConstants {
    /**
     * The root address every endpoint name is relative to; it ends with a slash, while none of the
     * endpoint names below starts with one.
     */
    public static final String BASE_ADDRESS = "https://api.fitness-service.example/api_v2/";

    public final static String TOKEN = "token";
    public final static String ERROR_CODE = "error_code";

    //preferences
    public final static String BOWFLEX_PREFS = "BOWFLEX_PREFS";
    /**
     * The reply key that LoginRequest and CreateUserRequest look for, compared case-insensitively;
     * its value is stored on the connection and then stripped from the reply.
     */
    public final static String API_TOKEN = "api_token";

    //login elements
    public final static String LOGIN_ADDRESS = "authentication";
    /**
     * Used as the email key by the login, create-user and forgot-password bodies alike.
     */
    public final static String LOGIN_EMAIL = "email_address";
    public final static String LOGIN_PASS = "password";
    /**
     * Its value is never supplied by the caller; buildObject fills it from the connection's device
     * ID.
     */
    public final static String LOGIN_DEVICE = "device_id";

    //forgot
    public final static String FORGOT_ADDRESS = "forgot_password";

    //create
    public final static String CREATE_USER_ADDRESS = "create_user";

    //get workouts
    public final static String GET_WORKOUT_ADDRESS = "get_workouts";
    /**
     * Same value as DELETE_MACHINE and ADD_MACHINE, so all three workout bodies name the machine
     * under one key.
     */
    public final static String GET_MACHINE = "machine";
    /**
     * Put into the body as a JSON number, together with GET_SKIP, not as a string.
     */
    public final static String GET_TAKE = "take";
    public final static String GET_SKIP = "skip";

    //delete workouts
    public final static String DELETE_WORKOUT_ADDRESS = "delete_workout";
    public final static String DELETE_MACHINE = "machine";
    public final static String DELETE_WORKOUT_ID = "workout_id";

    //add workout address
    public final static String ADD_WORKOUT_ADDRESS = "add_workout";

    //add workout value strings
    public final static String ADD_MACHINE_ID = "machine_id";
    public final static String ADD_PROGRAM_ID = "program_id";
    public final static String ADD_USER_INDEX = "user_index";
    public final static String ADD_RECORD_ID = "record_id";
    public final static String ADD_STEPS = "steps";
    public final static String ADD_DISTANCE = "distance";
    public final static String ADD_WORKOUT_DATE = "workout_date";
    public final static String ADD_WORKOUT_COMPLETED = "completed";
    public final static String ADD_TOTAL_CALORIES = "total_calories";
    public final static String ADD_TOTAL_TIME = "total_time_seconds";
    public final static String ADD_INTERVAL_AVG_BURN_RATE = "int_avg_burnrate";
    public final static String ADD_AVG_CALORIES = "avg_calorie_burnrate";
    public final static String ADD_HIGHEST_BURN_RATE = "highest_burnrate";
    public final static String ADD_AVG_HR = "avg_hr";
    public final static String ADD_MAX_HR = "max_hr";
    public final static String ADD_AVG_LEVEL = "avg_level";
    public final static String ADD_RESISTANCE = "avg_resistance";
    public final static String ADD_AVG_RPM = "avg_rpm";
    public final static String ADD_MAX_RPM = "max_rpm";
    public final static String ADD_AVG_SPEED = "avg_speed";
    /**
     * ADD_MACHINE and ADD_AGGREGATES are the only two top-level keys AddWorkoutRequest writes
     * itself; the aggregate goes under ADD_AGGREGATES.
     */
    public final static String ADD_MACHINE = "machine";
    public final static String ADD_AGGREGATES = "aggregates";
    public final static String ADD_AVG_POWER = "avg_power";
    public final static String ADD_MAX_POWER = "max_power";
    public final static String ADD_AVG_HR_ZONE = "avg_hr_zone";
    public final static String ADD_AVG_HEART_RATE_MEASURE_TIME = "avg_hr_measure_time";
    public final static String ADD_FITNESS_SCORE = "fitness_score";
    public final static String ADD_AVG_WATTS = "avg_watts";
    public final static String ADD_MAX_WATTS = "max_watts";
    public final static String ADD_INTERVAL_DONE = "int_done";
}
