package com.talrenix.treadclimber.android.networking;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.talrenix.treadclimber.android.R;

/**
 * Class for handling different kinds of Volley Errors and provide user 
 * friendly error messages.
 */

public class VolleyErrorHelper {
	/**
	 * Determines the type of error and returns appropriate message.
	 * @param error	Volley error for which error message is required.
	 * @param context	context of activity or services.
	 * @return	user friendly error string.
	 */
	public static String getMessage(Object error, Context context) {
        // Timeout is tested first so it gets its own message ahead of the server and network
        // groups. Null or any unmatched type fails every instanceof and falls through to the
        // generic message.
        if (error instanceof TimeoutError) {
            return context.getResources().getString(R.string.time_out_error);
        }
        else if (isServerProblem(error)) {
            return context.getResources().getString(R.string.server_error);
        }
        else if (isNetworkProblem(error)) {
            return context.getResources().getString(R.string.network_error);
        }
        return context.getResources().getString(R.string.generic_error);
    }
	
	/**
	 * Checks if the current error is a network error.
	 * @param error	Volley error to be used to determine the error type.
	 * @return	true if the volley errors is network error.
	 */
    private static boolean isNetworkProblem(Object error){
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }
    /**
     * Checks if the current error is a server error.
     * @param error	Volley error to be used to determine the error type.
     * @return	true if the volley errors is server error.
     */
    private static boolean isServerProblem(Object error){
        // Auth failures are reported with the same server message as ServerError.
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }
}
