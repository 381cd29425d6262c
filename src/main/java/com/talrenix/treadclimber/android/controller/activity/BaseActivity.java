package com.talrenix.treadclimber.android.controller.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of every screen: an AppCompat activity, so each screen can set its Toolbar as the
 * action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
