/*
 * A Volley POST that sends a JSON body and adds an Authorization header carrying the given token;
 * responses and errors reach the listeners as with any JsonObjectRequest.
 */
package com.talrenix.treadclimber.android.networking;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON POST that carries an access token as its Authorization header.
 */
public class BearerJsonRequest extends JsonObjectRequest {

    private final String mToken;

    public BearerJsonRequest(String url, JSONObject body, String token, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, body, listener, errorListener);
        mToken = token;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copies the parent's headers into a new map, because the map Volley returns may not
        // accept put; a token "abc" gives the header value "Bearer abc".
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        headers.put("Authorization", "Bearer " + mToken);
        return headers;
    }
}
