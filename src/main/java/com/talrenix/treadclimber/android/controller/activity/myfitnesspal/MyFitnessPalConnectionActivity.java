package com.talrenix.treadclimber.android.controller.activity.myfitnesspal;

import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.activity.ServiceConnectionActivity;
import com.talrenix.treadclimber.android.networking.VolleyErrorHelper;
import com.talrenix.treadclimber.android.networking.myfitnesspalcommunication.MyFitnessPalCommunication;
import com.talrenix.treadclimber.android.util.ToastUtil;

/**
 * Connects MyFitnessPal, so that synced workouts go to its diary.
 */
public class MyFitnessPalConnectionActivity extends ServiceConnectionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen(R.string.title_my_fitness_pal, R.string.mfp_connect_message, R.string.mfp_connect);
    }

    @Override
    protected void onAction() {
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
