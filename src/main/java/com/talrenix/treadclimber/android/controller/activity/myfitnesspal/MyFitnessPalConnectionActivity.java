/*
 * The button takes one of two paths. If the MyFitnessPal package is not installed, it stores
 * MY_FITNESS_PAL_DOWNLOAD and opens the store page, leaving the button enabled and this screen
 * open. If it is installed, it disables the button and runs MyFitnessPalCommunication.connect.
 * That call ends either with a success toast and finish, or with the button enabled again and an
 * error toast.
 */
package com.talrenix.treadclimber.android.controller.activity.myfitnesspal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.activity.ServiceConnectionActivity;
import com.talrenix.treadclimber.android.networking.VolleyErrorHelper;
import com.talrenix.treadclimber.android.networking.myfitnesspalcommunication.MyFitnessPalCommunication;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.ToastUtil;
import com.talrenix.treadclimber.android.util.Util;

/**
 * Connects MyFitnessPal, so that synced workouts go to its diary. Without the MyFitnessPal app it
 * opens the app's store page instead, and MainActivity reminds the user once it is installed.
 */
public class MyFitnessPalConnectionActivity extends ServiceConnectionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen(R.string.title_my_fitness_pal, R.string.mfp_connect_message, R.string.mfp_connect);
    }

    @Override
    protected void onAction() {
        if (!Util.isAppInstalled(this, Constants.MY_FITNESS_PAL_PACKAGE)) {
            // commit writes the flag synchronously, so it is stored before the store app comes to
            // the front.
            getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE).edit()
                    .putBoolean("MY_FITNESS_PAL_DOWNLOAD", true).commit();
            // The store address is the market prefix with the package name appended.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.GOOGLE_PLAY_MARKET + Constants.MY_FITNESS_PAL_PACKAGE)));
            // Returns without connecting. Pressing the button again after installing the app takes
            // the connect path.
            return;
        }
        // Disabled so that only one connect runs at a time; only the error listener enables it
        // again.
        mButtonAction.setEnabled(false);
        new MyFitnessPalCommunication(this).connect(new Runnable() {
            @Override
            public void run() {
                ToastUtil.createSuccessToast(MyFitnessPalConnectionActivity.this, getString(R.string.mfp_is_connected), Toast.LENGTH_SHORT).show();
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mButtonAction.setEnabled(true);
                ToastUtil.createIssueToast(MyFitnessPalConnectionActivity.this,
                        VolleyErrorHelper.getMessage(error, MyFitnessPalConnectionActivity.this), Toast.LENGTH_LONG).show();
            }
        });
    }
}
