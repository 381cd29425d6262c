/*
 * Callbacks for a MyFitnessPal workout post: success with an id, a Volley error, or a parse
 * failure.
 */
package com.talrenix.treadclimber.android.networking.myfitnesspalcommunication;

import com.android.volley.VolleyError;

public interface PostMyFitnessPalWorkoutListener {
    void onSuccess(String orderId);
    void onFailure(VolleyError error);
    void onParsingObjectFailure(String error);
}
