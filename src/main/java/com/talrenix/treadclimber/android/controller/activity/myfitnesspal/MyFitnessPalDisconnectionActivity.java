/*
 * Disconnects by editing preferences only: it removes the stored token, sets the connected flag to
 * false, then closes the screen.
 */
package com.talrenix.treadclimber.android.controller.activity.myfitnesspal;

import android.content.Context;
import android.os.Bundle;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.activity.ServiceConnectionActivity;

/**
 * Disconnects MyFitnessPal.
 */
public class MyFitnessPalDisconnectionActivity extends ServiceConnectionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen(R.string.title_my_fitness_pal, R.string.mfp_is_connected, R.string.disconnect);
    }

    @Override
    protected void onAction() {
        // Both changes go through one editor, so they are written together. No request is sent to
        // the service.
        getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE).edit()
                .remove("MY_FITNESS_PAL_TOKEN").putBoolean("MY_FITNESS_PAL_CONNECTED", false).commit();
        finish();
    }
}
