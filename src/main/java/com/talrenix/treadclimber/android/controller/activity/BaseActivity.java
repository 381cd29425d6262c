package com.talrenix.treadclimber.android.controller.activity;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * The base of every screen: an AppCompat activity whose Toolbar is the action bar. Each screen
 * shows its own title in the Toolbar's toolbar_title, so the action bar's title stays hidden.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
