/*
 * Sends the API's JSON POST requests through Volley and hands each outcome to a Response callback.
 * Both create methods build a JsonObjectRequest for getAddress(method) and queue it on the shared
 * BowflexConnection. The token variant first requires a stored token and sends it as a header.
 * Replies that carry ERROR_CODE become errors through BowflexErrorHandler, other replies go to
 * processResponse, and Volley failures are mapped by their class.
 */
package nautilus.com.bowflexconnectapi;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import nautilus.com.bowflexconnectapi.errorhandling.BowflexErrorEnum;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexErrorHandler;
import nautilus.com.bowflexconnectapi.response.Response;

import org.json.JSONException;
import org.json.JSONObject;

import static nautilus.com.bowflexconnectapi.request.PrivateConstants.BASE_ADDRESS;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ERROR_CODE;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.TOKEN;

public class BaseRequest {
    /**
     * Supplies both the stored token and the request queue; every request made here goes through
     * it.
     */
    public BowflexConnection mConnection;

    public BaseRequest(BowflexConnection connection) {
        mConnection = connection;
    }

    /**
     * The endpoint's address under BASE_ADDRESS; the system property bowflex.base_address points
     * the requests at another server, such as a stand-in on this machine.
     */
    private static String getAddress(String method) {
        // No separator is added: with the property unset, a method of "login" gives BASE_ADDRESS
        // followed directly by "login".
        return System.getProperty("bowflex.base_address", BASE_ADDRESS) + method;
    }

    protected void createRequestToQueueWithToken(JSONObject jsonObject, final Response response, String method) {
        // With no token, the error callback runs at once on the calling thread with code 1000, and
        // nothing is queued.
        if (mConnection.getToken() == null) {
            response.error(BowflexErrorHandler.getBowflexAPIError(BowflexErrorEnum.TOKEN_REQUIRED.getValue(), BowflexConnection.getContext()));
        } else {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, getAddress(method), jsonObject, new Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    processData(response, jsonResponse);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    response.error(BowflexErrorHandler.getNetworkingError(error, BowflexConnection.getContext()));
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // Volley's own headers are kept and the token is added beside them. The token
                    // is read again when Volley asks for headers, so the value sent is whatever is
                    // stored at that moment.
                    headers.putAll(super.getHeaders());
                    headers.put(TOKEN, mConnection.getToken());
                    return headers;
                }
            };
            mConnection.addToRequestQueue(jsObjRequest);
        }
    }

    /**
     * Same flow without the token check or header, so it works before any token is stored.
     */
    protected void createRequestToQueue(JSONObject jsonObject, final Response response, String method) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, getAddress(method), jsonObject, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                processData(response, jsonResponse);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                response.error(BowflexErrorHandler.getNetworkingError(error, BowflexConnection.getContext()));
            }
        });
        mConnection.addToRequestQueue(jsObjRequest);
    }

    private void processData(final Response response, JSONObject jsonResponse) {
        // The key's presence alone marks failure, whatever else the reply holds.
        if (jsonResponse.has(ERROR_CODE)) {
            processError(response, jsonResponse);
        } else {
            processResponse(response, jsonResponse);
        }
    }

    private void processError(Response response, JSONObject jsonResponse) {
        try {
            // Known codes keep their number; any other number, such as 1015, comes back as the
            // generic error with code 7.
            response.error(BowflexErrorHandler.getBowflexAPIError(jsonResponse.getInt(ERROR_CODE), BowflexConnection.getContext()));
        } catch (JSONException e) {
            // A code that can't be read as an int is reported as a parsing error, code 2.
            response.error(BowflexErrorHandler.getBowflexAPIError(BowflexErrorEnum.PARSING_ISSUES.getValue(), BowflexConnection.getContext()));
        }
    }

    /**
     * Protected so subclasses can replace the success path; by default the raw reply object is
     * passed on.
     */
    protected void processResponse(Response response, JSONObject jsonResponse) {
        response.successful(jsonResponse);
    }
}
