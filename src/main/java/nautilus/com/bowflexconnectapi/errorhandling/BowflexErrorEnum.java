package nautilus.com.bowflexconnectapi.errorhandling;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes 1 to 7 describe networking and local failures. Codes from 1000 up are authentication and
 * request errors.
 */
public enum BowflexErrorEnum {

    //Networking Errors
    // Can not connect to the server
    CONNECTION_ISSUES(1),
    // Parsing issues
    PARSING_ISSUES(2),
    // Issues in the creation of the information
    CREATING_INFO(3),
    // Time out error
    TIMEOUT_ERROR(4),
    // Server occurs an error
    SERVER_ERROR(5),
    // Network error, not able to connect to the server
    NETWORK_ERROR(6),
    // There is an unexpected error and the type is not known
    GENERIC_ERROR(7),

    // Authentication, Token and urls Errors
    // Token is missing
    TOKEN_REQUIRED(1000),
    // Token is invalid
    TOKEN_INVALID(1001),
    // Email or password incorrect
    EMAIL_OR_PASS_INCORRECT(1003),
    // Email not found
    NOT_EMAIL_FOUND(1004),
    // Invalid Email
    EMAIL_INVALID(1005),
    // Email in use
    EMAIL_IN_USE(1006),
    // Email is not Registered
    EMAIL_NOT_REGISTERED(1007),
    // Machine is required
    MACHINE_IS_REQUIRED(1008),
    // Machine not exists
    MACHINE_NOT_EXISTS(1009),
    // Enter Email or Password
    ENTER_EMAIL_OR_PASS(1010),
    // Required parameter not found
    REQUIRED_PARAMETER_NOT_FOUND(1011),
    // User or Machine id not found to add workout
    REQUIRED_PARAMETER_NOT_FOUND_ADD_WORKOUT(1012),
    // Aggregates required to add a workout not found
    REQUIRED_AGREGATES_NOT_FOUND(1013),
    UNEXPECTED_ERROR(1015);



    /**
     * Built once from values() so getByCode can look up by id. Ids must stay unique, or a later
     * constant overwrites an earlier one here.
     */
    static Map<Integer, BowflexErrorEnum> map = new HashMap<Integer, BowflexErrorEnum>();
    static {
        for (BowflexErrorEnum errorEnum : BowflexErrorEnum.values()) {
            map.put(errorEnum.id, errorEnum);
        }
    }

    private final int id;
    private BowflexErrorEnum(int id) { this.id = id; }
    /**
     * Returns null for an unknown code, such as 1002 or 1014.
     */
    public static BowflexErrorEnum getByCode(int code) { return map.get(code); }
    public int getValue() { return id; }

}
