/*
 * Shared layout for the connect and disconnect screens. A subclass calls setupScreen from onCreate
 * with three string resource ids, which fill the Toolbar title, the message and the button. Each
 * button click runs the subclass's onAction, and Up finishes the activity.
 */
package com.talrenix.treadclimber.android.controller.activity;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrenix.treadclimber.android.R;

/**
 * A screen that connects or disconnects one service: a message and one button.
 */
public abstract class ServiceConnectionActivity extends BaseActivity {

    protected TextView mTxtViewMessage;
    protected Button mButtonAction;

    /**
     * Must run before mTxtViewMessage or mButtonAction is used, because both stay null until then.
     * The arguments are string resource ids, not text.
     */
    protected void setupScreen(int title, int message, int action) {
        setContentView(R.layout.activity_service_connection);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.toolbar_title)).setText(title);
        mTxtViewMessage = (TextView) findViewById(R.id.text_view_service_message);
        mTxtViewMessage.setText(message);
        mButtonAction = (Button) findViewById(R.id.button_service_action);
        mButtonAction.setText(action);
        mButtonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
    }

    /** The button's job. */
    protected abstract void onAction();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
