/*
 * Builds and drives the main activity's side drawer: a single-choice list of titles from
 * resources, a toolbar toggle, and the highlight of the current row. A tapped row is handed to the
 * activity through its NavDrawerCallback, and onDrawerItemClicked, given that position, swaps the
 * fragment and moves the highlight. initNavigationDrawer must run after the layout and mToolbar
 * exist and before the other methods, since it looks up the views they use.
 */
package com.talrenix.treadclimber.android.navigationdrawer;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.Callbacks;
import com.talrenix.treadclimber.android.controller.activity.MainActivity;
import com.talrenix.treadclimber.android.controller.fragment.awards.detail.AwardsFragment;
import com.talrenix.treadclimber.android.controller.fragment.goals.GoalsFragment;
import com.talrenix.treadclimber.android.controller.fragment.home.HomeFragment;
import com.talrenix.treadclimber.android.controller.fragment.journal.JournalFragment;

import java.util.Arrays;
import java.util.List;

/**
 * The main screen's drawer: rows Home, Goals, Awards and Journal, opened from the toolbar.
 */
public class NavigationDrawerHelper {

    /**
     * Indexed by list position, so its order must match navigation_drawer_titles; position 2, for
     * example, gives AwardsFragment.TAG.
     */
    private static final List<String> TAGS = Arrays.asList(HomeFragment.TAG, GoalsFragment.TAG, AwardsFragment.TAG, JournalFragment.TAG);

    private final MainActivity mActivity;
    private DrawerLayout mDrawerLayout;
    public ListView mNavigationDrawerList;

    public NavigationDrawerHelper(MainActivity activity) {
        mActivity = activity;
    }

    public void initNavigationDrawer() {
        mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        mNavigationDrawerList = (ListView) mActivity.findViewById(R.id.navigation_drawer_list);
        mNavigationDrawerList.setAdapter(new ArrayAdapter<String>(mActivity, R.layout.row_navigation_drawer,
                mActivity.getResources().getStringArray(R.array.navigation_drawer_titles)));
        mNavigationDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Highlights the first row, Home, before anything is tapped.
        mNavigationDrawerList.setItemChecked(0, true);
        // The activity must implement Callbacks.NavDrawerCallback, or the cast in this listener
        // fails when a row is tapped.
        mNavigationDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((Callbacks.NavDrawerCallback) mActivity).onDrawerItemClicked(view, position);
            }
        });
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(mActivity, mDrawerLayout, mActivity.mToolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        // Brings the toolbar icon in line with the drawer's current open or closed state.
        toggle.syncState();
    }

    public void onDrawerItemClicked(View view, int position) {
        // A position past the end of TAGS throws, so the list must not have more rows than TAGS
        // has tags.
        String tag = TAGS.get(position);
        mActivity.changeFragment((String) mNavigationDrawerList.getItemAtPosition(position), tag, false, false);
        updateSelectedMenu(tag, view);
    }

    /** Marks the row of the screen; a screen that has no row leaves none marked. */
    public void updateSelectedMenu(String tag, View row) {
        // A tag that is not in TAGS gives -1, which takes the branch that clears the highlight.
        int position = TAGS.indexOf(tag);
        if (position < 0) {
            mNavigationDrawerList.clearChoices();
            // clearChoices alone does not redraw the rows, so a layout pass is requested to remove
            // the old highlight from the screen.
            mNavigationDrawerList.requestLayout();
        } else {
            mNavigationDrawerList.setItemChecked(position, true);
        }
    }

    public void closeDrawer() {
        // Closes the drawer on the start edge, the side it is laid out on.
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }
}
