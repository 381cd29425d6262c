/*
 * On a button press, disables the button and runs GoogleFitCommunication.connect. On success it
 * opens GoogleFitActivity with a title and GOOGLE_FIT_SYNC set to true, then closes this screen.
 * On failure it enables the button again and shows the error as a long toast.
 */
package com.talrenix.treadclimber.android.controller.activity.googlefit;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.activity.ServiceConnectionActivity;
import com.talrenix.treadclimber.android.googlefitcommunication.GoogleFitCommunication;
import com.talrenix.treadclimber.android.networking.VolleyErrorHelper;
import com.talrenix.treadclimber.android.util.ToastUtil;

/**
 * Connects Google Fit, then opens the Google Fit screen with its Sync button.
 */
public class ConfigGoogleFitActivity extends ServiceConnectionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen(R.string.title_google_fit, R.string.google_fit_connect_message, R.string.google_fit_connect);
    }

    @Override
    protected void onAction() {
        // Disabling prevents a second connect while one is still running. Only the error path
        // enables the button again, because success finishes the activity.
        mButtonAction.setEnabled(false);
        new GoogleFitCommunication(this).connect(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ConfigGoogleFitActivity.this, GoogleFitActivity.class);
                intent.putExtra("TITLE", getString(R.string.google_fit_title));
                intent.putExtra("GOOGLE_FIT_SYNC", true);
                startActivity(intent);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // VolleyErrorHelper turns the Volley error into the text shown in the toast.
                mButtonAction.setEnabled(true);
                ToastUtil.createIssueToast(ConfigGoogleFitActivity.this,
                        VolleyErrorHelper.getMessage(error, ConfigGoogleFitActivity.this), Toast.LENGTH_LONG).show();
            }
        });
    }
}
