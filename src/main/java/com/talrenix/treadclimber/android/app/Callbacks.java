package com.talrenix.treadclimber.android.app;

import android.view.View;

/**
 * What the main screen offers its drawer and its screens.
 */
public class Callbacks {

    public interface NavDrawerCallback {
        void onDrawerItemClicked(View view, int position);
    }

    public interface ChangeFragmentsCallback {
        void onChangeFragment(String screenTitle, String tag, boolean backButton);
    }
}
