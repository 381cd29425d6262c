/*
 * Edits the current user's goals for the week of the current date and the GOALS_ENABLED switch.
 * The current user is looked up by the stored USER_INDEX. A GoalsOperations bound to the three
 * edit fields and the current time fills the fields, or default strings are used when it reports
 * no goals. The switch writes to preferences on every change. The save button checks the field
 * formats first and passes the raw strings to GoalsOperations only when all three match.
 */
package com.talrenix.treadclimber.android.controller.fragment.goals;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.util.ToastUtil;

import org.joda.time.DateTime;

import java.sql.SQLException;
import java.util.List;

/**
 * The week's goals: calories per workout, workouts per week and time per workout, and the switch
 * that turns goals on (GOALS_ENABLED).
 */
public class GoalsFragment extends Fragment {

    public static final String TAG = GoalsFragment.class.getSimpleName();

    /**
     * Created once per view and reused by the save button's handler.
     */
    private GoalsOperations mGoalsOperations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_goals, container, false);
        final SharedPreferences settings = getActivity().getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        final EditText calories = (EditText) rootView.findViewById(R.id.edit_text_goals_calories);
        final EditText workouts = (EditText) rootView.findViewById(R.id.edit_text_goals_workouts);
        final EditText time = (EditText) rootView.findViewById(R.id.edit_text_goals_time);

        DataBaseHelper dataBaseHelper = ((TC200) getActivity().getApplication()).getCacheManager().getDBHelper();
        User currentUser = null;
        try {
            // queryForEq returns every user with that index; the first is used, and with no match
            // currentUser stays null and is passed on as null.
            List<User> users = dataBaseHelper.getNewUserDao().queryForEq(User.USER_INDEX, settings.getInt("USER_INDEX", -1));
            currentUser = users.isEmpty() ? null : users.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // new DateTime() is the moment the view is built, so loading and saving both refer to the
        // week containing that moment.
        mGoalsOperations = new GoalsOperations(dataBaseHelper, currentUser, calories, workouts, time, new DateTime());
        // False means fewer than three stored goals or a failed query, and then the defaults from
        // resources fill the fields.
        if (!mGoalsOperations.showGoalsData()) {
            calories.setText(R.string.goals_calories_burned_default_value);
            workouts.setText(R.string.goals_workout_number_default_value);
            time.setText(R.string.goals_workout_time_default_value);
        }

        Switch goalsEnabled = (Switch) rootView.findViewById(R.id.switch_goals_enabled);
        // The switch starts off when GOALS_ENABLED has never been written.
        goalsEnabled.setChecked(settings.getBoolean("GOALS_ENABLED", false));
        goalsEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so the value is stored before the listener returns.
                settings.edit().putBoolean("GOALS_ENABLED", isChecked).commit();
            }
        });

        rootView.findViewById(R.id.button_goals_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calories and workouts must be digits only ("350" passes, "3.5" and an empty
                // field fail), and time must be digits, a colon and two digits from 00 to 59
                // ("1:05" passes, "1:60" and "45" fail).
                if (!calories.getText().toString().matches("\\d+") || !workouts.getText().toString().matches("\\d+")
                        || !time.getText().toString().matches("\\d+:[0-5]\\d")) {
                    ToastUtil.createIssueToast(getActivity(), getString(R.string.goals_invalid_values), Toast.LENGTH_LONG).show();
                    return;
                }
                // The validated text is stored as it is, with no conversion to numbers.
                mGoalsOperations.saveGoalsData(calories.getText().toString(), workouts.getText().toString(), time.getText().toString());
                ToastUtil.createSuccessToast(getActivity(), getString(R.string.goals_saved), Toast.LENGTH_SHORT).show();
            }
        });
        return rootView;
    }
}
