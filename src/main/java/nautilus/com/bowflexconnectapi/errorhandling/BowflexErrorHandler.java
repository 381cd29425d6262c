/*
 * Turns failures into BowflexError values whose message and recommendation come from string
 * resources read through the given Context. getBowflexAPIError maps a numeric code, from a server
 * reply or from BaseRequest's own checks, and getNetworkingError maps a Volley error by its class.
 * Each path returns a new non-null error. Anything not matched falls back to the generic error
 * with code 7, so callers never have to handle a missing result.
 */
package nautilus.com.bowflexconnectapi.errorhandling;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import nautilus.com.bowflexconnectapi.R;

public class BowflexErrorHandler {

    /**
     * Codes are tested one after another, the first match wins, and a matched error keeps the
     * caller's code. For example, 1009 gives the machine-does-not-exist texts with id 1009, while
     * 1, 4, 5, 6 and 1015 have no branch here and come back as id 7. The context must not be null,
     * since every branch reads strings from it.
     */
    public static BowflexError getBowflexAPIError(int errorCode,Context context){

        if(errorCode == BowflexErrorEnum.TOKEN_REQUIRED.getValue()){
            return buildBowflexError(errorCode, context.getString(R.string.error_token_required),context.getString(R.string.token_required_recommendation));
        }
        else if(errorCode == BowflexErrorEnum.TOKEN_INVALID.getValue()) {
            // An invalid token reuses the missing-token recommendation, so both cases give the
            // user the same advice.
            return buildBowflexError(errorCode, context.getString(R.string.error_token_invalid),context.getString(R.string.token_required_recommendation));
        }
        else if(errorCode == BowflexErrorEnum.CREATING_INFO.getValue()) {
            return buildBowflexError(errorCode, context.getString(R.string.error_creating_request),context.getString(R.string.error_creating_request_recommendation));
        }
        else if(errorCode == BowflexErrorEnum.PARSING_ISSUES.getValue()){
            // Code 2 also arrives from BaseRequest when a reply's error code can't be read as an
            // int.
            return buildBowflexError(errorCode, context.getString(R.string.error_parsing),context.getString(R.string.error_parsing_recommendation));
        }
        else if(errorCode == BowflexErrorEnum.EMAIL_OR_PASS_INCORRECT.getValue()){
            return buildBowflexError(errorCode, context.getString(R.string.error_email_or_passowrd_invalid),context.getString(R.string.error_email_or_passowrd_invalid_recommendation));
        }
        else if(errorCode == BowflexErrorEnum.EMAIL_INVALID.getValue()){
            return buildBowflexError(errorCode, context.getString(R.string.error_email_invalid_format), context.getString(R.string.error_email_invalid_recommendation));
        }
        else if(errorCode == BowflexErrorEnum.NOT_EMAIL_FOUND.getValue()){
            return buildBowflexError(errorCode, context.getString(R.string.error_email_not_found), context.getString(R.string.error_email_not_found_recommendation));
        }
        else if(errorCode == BowflexErrorEnum.EMAIL_IN_USE.getValue()){
            return buildBowflexError(errorCode, context.getString(R.string.error_email_in_use), context.getString(R.string.error_email_in_use_recommendation));
        }
        else if(errorCode == BowflexErrorEnum.EMAIL_OR_PASS_INCORRECT.getValue()){
            return buildBowflexError(errorCode, context.getString(R.string.error_email_or_passowrd_invalid), context.getString(R.string.error_email_or_passowrd_invalid_recommendation));
        }
        else if(errorCode == BowflexErrorEnum.ENTER_EMAIL_OR_PASS.getValue()){
            return buildBowflexError(errorCode, context.getString(R.string.error_email_and_password_required), context.getString(R.string.error_email_and_password_required_recommendation));
        }
        else if(errorCode == BowflexErrorEnum.REQUIRED_PARAMETER_NOT_FOUND.getValue()){
            return buildBowflexError(errorCode, context.getString(R.string.error_required_parameters_not_found), context.getString(R.string.error_required_parameters_not_found_recommendation));
        }
        else if(errorCode == BowflexErrorEnum.EMAIL_NOT_REGISTERED.getValue()){
            return buildBowflexError(errorCode, context.getString(R.string.error_email_not_registered), context.getString(R.string.error_email_not_registered_recommendation));
        }
        else if(errorCode == BowflexErrorEnum.MACHINE_IS_REQUIRED.getValue()){
            return buildBowflexError(errorCode, context.getString(R.string.error_machine_required), context.getString(R.string.error_machine_required_recommendation));
        }
        else if(errorCode == BowflexErrorEnum.MACHINE_NOT_EXISTS.getValue()){
            return buildBowflexError(errorCode, context.getString(R.string.error_machine_doesnt_exist), context.getString(R.string.error_machine_doesnt_exist_recommendation));
        }
        else if(errorCode == BowflexErrorEnum.REQUIRED_PARAMETER_NOT_FOUND_ADD_WORKOUT.getValue()){
            return buildBowflexError(errorCode, context.getString(R.string.error_add_workout_required_parameter), context.getString(R.string.error_add_workout_required_parameter_recommendation));
        }
        else if(errorCode == BowflexErrorEnum.REQUIRED_AGREGATES_NOT_FOUND.getValue()){
            return buildBowflexError(errorCode, context.getString(R.string.error_add_workout_required_aggregates), context.getString(R.string.error_add_workout_required_aggregates_recommendation));
        }

        else{
            // The fallback replaces the incoming code with 7, so the original number is not kept
            // in the result. Reading through getResources gives the same text as
            // context.getString.
            return buildBowflexError(BowflexErrorEnum.GENERIC_ERROR.getValue(),
                    context.getResources().getString(R.string.generic_error),
                    context.getResources().getString(R.string.generic_error_recommendation));
        }

    }

    /**
     * The argument is typed Object, so any value is accepted; null or a non-Volley object matches
     * no check and gives the generic error. Checks run in order: a TimeoutError gives code 4, a
     * ServerError or AuthFailureError gives 5, and a NetworkError or NoConnectionError gives 6.
     */
    public static BowflexError getNetworkingError(Object error, Context context){
        if(error instanceof TimeoutError){
            return buildBowflexError(BowflexErrorEnum.TIMEOUT_ERROR.getValue(),
                    context.getResources().getString(R.string.time_out_error),
                    context.getResources().getString(R.string.time_out_recommendation));
        }
        else if(isServerProblem(error)){
            return buildBowflexError(BowflexErrorEnum.SERVER_ERROR.getValue(),
                    context.getResources().getString(R.string.server_error),
                    context.getResources().getString(R.string.server_error_recommendation));
        }
        else if(isNetworkProblem(error)){
            return buildBowflexError(BowflexErrorEnum.NETWORK_ERROR.getValue(),
                    context.getResources().getString(R.string.network_error),
                    context.getResources().getString(R.string.network_error_recommendation));
        }
        else {
            return buildBowflexError(BowflexErrorEnum.GENERIC_ERROR.getValue(),
                    context.getResources().getString(R.string.generic_error),
                    context.getResources().getString(R.string.generic_error_recommendation));
        }
    }

    /**
     * Single place where results are built, so every path yields a fresh object the caller may
     * change.
     */
    private static BowflexError buildBowflexError(int errorCode, String errorMessage, String errorRecommendation){
        return new BowflexError(errorCode,errorMessage,errorRecommendation);
    }

    private static boolean isNetworkProblem(Object error)
    {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }
    private static boolean isServerProblem(Object error)
    {
        // An AuthFailureError is counted with server problems, so an authentication failure at the
        // transport level reports as code 5, not as a token error.
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }

}
