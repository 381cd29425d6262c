/*
 * Shows a chart area and the current user's workout list. The week and year buttons each swap a
 * new chart fragment into a child container, and the week chart is added only on first creation.
 * loadWorkouts resolves the stored USER_INDEX to a user, loads that user's workouts newest first
 * into mWorkouts and turns each into a date-and-calories row. A click sends the workout at that
 * position, as a Parcelable extra, to WorkoutDetailActivity. Rows and mWorkouts share order, so
 * positions line up.
 */
package com.talrenix.treadclimber.android.controller.fragment.journal;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.activity.WorkoutDetailActivity;
import com.talrenix.treadclimber.android.controller.fragment.journal.weekfragment.JournalWeekFragment;
import com.talrenix.treadclimber.android.controller.fragment.journal.yearfragment.JournalYearFragment;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Workout;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The journal: the week or year chart, and the current user's workouts, newest first; a workout
 * picked opens its detail.
 */
public class JournalFragment extends Fragment {

    public static final String TAG = JournalFragment.class.getSimpleName();

    /**
     * Starts empty so that with no matching user or a failed query the list has no rows and clicks
     * never index past it.
     */
    private List<Workout> mWorkouts = new ArrayList<Workout>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_journal, container, false);
        rootView.findViewById(R.id.button_journal_week).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click creates a new chart fragment in place of the one in the container.
                showChart(new JournalWeekFragment());
            }
        });
        rootView.findViewById(R.id.button_journal_year).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChart(new JournalYearFragment());
            }
        });
        ListView workoutsList = (ListView) rootView.findViewById(R.id.list_view_journal_workouts);
        // loadWorkouts runs here, so mWorkouts is filled before any row can be clicked.
        workoutsList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.custom_journal_drop_down_item, loadWorkouts()));
        workoutsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), WorkoutDetailActivity.class);
                // The cast throws ClassCastException unless Workout implements Parcelable; the
                // detail screen reads it under the key "workout".
                intent.putExtra("workout", (Parcelable) mWorkouts.get(position));
                startActivity(intent);
            }
        });
        // On recreation the child fragment manager restores the chart it had, so the default week
        // chart is added only the first time.
        if (savedInstanceState == null) {
            showChart(new JournalWeekFragment());
        }
        return rootView;
    }

    private void showChart(Fragment chart) {
        // replace removes whichever chart is in the container first.
        getChildFragmentManager().beginTransaction().replace(R.id.journal_chart_container, chart).commit();
    }

    /** The current user's workouts, newest first, as list rows. */
    private List<String> loadWorkouts() {
        List<String> rows = new ArrayList<String>();
        // -1 is the fallback when no index is stored.
        int userIndex = getActivity().getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE).getInt("USER_INDEX", -1);
        DataBaseHelper dataBaseHelper = ((TC200) getActivity().getApplication()).getCacheManager().getDBHelper();
        // The date pattern comes from a string resource.
        DateTimeFormatter formatter = DateTimeFormat.forPattern(getString(R.string.journal_date_format_alternative));
        try {
            List<User> users = dataBaseHelper.getNewUserDao().queryForEq(User.USER_INDEX, userIndex);
            // With no matching user, mWorkouts keeps its previous contents, empty on first load.
            if (!users.isEmpty()) {
                // false sorts by workout date descending, newest first.
                mWorkouts = dataBaseHelper.getNewWorkoutDao().queryBuilder().orderBy(Workout.WORKOUT_DATE, false)
                        .where().eq(Workout.USER, users.get(0)).query();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        for (Workout workout : mWorkouts) {
            // Each row is the formatted workout date and its calories, put into the row format
            // string.
            rows.add(getString(R.string.journal_workout_row, workout.getmWorkoutDate().toString(formatter), workout.getmCalories()));
        }
        return rows;
    }
}
