/*
 * Logs out of the fitness account through the BowflexConnection instance for the application
 * context, then closes the screen.
 */
package com.talrenix.treadclimber.android.controller.activity.bowflex;

import android.os.Bundle;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.activity.ServiceConnectionActivity;

import nautilus.com.bowflexconnectapi.BowflexConnection;

/**
 * Logs out of the fitness account.
 */
public class BowflexDisconnectionActivity extends ServiceConnectionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen(R.string.bowflex_login_title, R.string.bowflex_is_connected, R.string.bowflex_logout);
    }

    @Override
    protected void onAction() {
        // The screen closes right after the call returns; no result is awaited.
        BowflexConnection.getInstance(getApplicationContext()).logout();
        finish();
    }
}
