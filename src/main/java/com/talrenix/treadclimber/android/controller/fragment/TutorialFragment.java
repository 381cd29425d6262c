/*
 * Shows one page of a tutorial chosen by an integer index, which the caller sets before the view
 * is built. The index picks one of seven layouts and is kept in the saved instance state, so a
 * recreated fragment shows the same page.
 */
package com.talrenix.treadclimber.android.controller.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrenix.treadclimber.android.R;

public class TutorialFragment extends Fragment {

    private static final String TUTORIAL = "TUTORIAL";

    /**
     * Defaults to 0, the first tutorial layout.
     */
    int tutorial = 0;

    /**
     * setTutorial must be called before the view is created; onCreateView reads the value only
     * once. A recreated fragment takes it back from its saved state.
     */
    public int getTutorial() {
        return tutorial;
    }

    public void setTutorial(int tutorial) {
        this.tutorial = tutorial;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A saved value takes priority over whatever was set through setTutorial.
        if (savedInstanceState != null) {
            tutorial = savedInstanceState.getInt(TUTORIAL);
        }

        // Indexes 0 to 5 select layouts 1 to 6; any other value, such as 6, 9 or -1, falls through
        // to layout 7.
        View view = tutorial == 0 ? inflater.inflate(R.layout.fragment_tutorial_1, container, false) :
                (tutorial == 1 ? inflater.inflate(R.layout.fragment_tutorial_2, container, false) :
                        (tutorial == 2 ? inflater.inflate(R.layout.fragment_tutorial_3, container, false) :
                                (tutorial == 3 ? inflater.inflate(R.layout.fragment_tutorial_4, container, false) :
                                        (tutorial == 4 ? inflater.inflate(R.layout.fragment_tutorial_5, container, false) :
                                                (tutorial == 5 ? inflater.inflate(R.layout.fragment_tutorial_6, container, false) :
                                                        inflater.inflate(R.layout.fragment_tutorial_7, container, false))))));

        return view;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the index so the onCreateView call after recreation restores the same page.
        outState.putInt(TUTORIAL, tutorial);
    }
}
