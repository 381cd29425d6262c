/*
 * Shows every user synced from the machine as a list row, with the current user's row in a
 * different format. The current user is the USER_INDEX value in the TREAD_CLIMBER_PREFERENCES
 * shared preferences. All users are loaded ascending by index and turned into strings through one
 * of two string resources. The strings go to a plain ArrayAdapter, and an empty-state view appears
 * when there are no rows.
 */
package com.talrenix.treadclimber.android.controller.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.model.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The users synced from the machine, the current one marked.
 */
public class UsersFragment extends Fragment {

    public static final String TAG = UsersFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_users, container, false);
        // -1 is the fallback when no index has been stored.
        int currentUserIndex = getActivity().getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE).getInt("USER_INDEX", -1);
        List<String> rows = new ArrayList<String>();
        try {
            List<User> users = ((TC200) getActivity().getApplication()).getCacheManager().getDBHelper().getNewUserDao()
                    .queryBuilder().orderBy(User.USER_INDEX, true).query();
            // The query finishes before this loop starts, so a SQLException leaves rows empty and
            // the empty view shows.
            for (User user : users) {
                int index = user.getmUserTreadClimberIndex();
                // Both format strings get the index as their argument; with stored index 2 and
                // users 1, 2, 3, only the row for 2 uses users_current_user.
                rows.add(getString(index == currentUserIndex ? R.string.users_current_user : R.string.users_user, index));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        ListView usersList = (ListView) rootView.findViewById(R.id.list_view_users);
        // The list shows this view whenever the adapter has no rows.
        usersList.setEmptyView(rootView.findViewById(R.id.text_view_no_users));
        usersList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.custom_journal_drop_down_item, rows));
        return rootView;
    }
}
