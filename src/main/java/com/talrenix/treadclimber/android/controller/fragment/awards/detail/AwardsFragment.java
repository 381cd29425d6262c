/*
 * Lists the type names of the newest award of each type and switches to a history view when a row
 * is picked. The unit setting and the database helper are passed to AwardsDaoHelper, which
 * supplies both the list data and each type's history. mAwards and the list rows are built in the
 * same order, so a clicked position indexes mAwards directly. The list and the RecyclerView are
 * shown one at a time. closeDetailView uses their visibility as the only record of which view is
 * showing, and from the list it hands back navigation to the host activity.
 */
package com.talrenix.treadclimber.android.controller.fragment.awards.detail;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.dataaccess.awards.AwardsDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.Award;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The awards won, the newest of each type; picking one shows that type's history.
 */
public class AwardsFragment extends Fragment {

    public static final String TAG = AwardsFragment.class.getSimpleName();

    /** Leaves the awards screen. */
    public interface OnAwardBackNavigationListener {
        void executeBackNavigation();
    }

    /**
     * Set in onAttach, so the host activity must implement the interface.
     */
    private OnAwardBackNavigationListener mOnAwardBackNavigationListener;
    /**
     * Kept after onCreateView so showDetailView can load a type's history later.
     */
    private AwardsDaoHelper mAwardsDaoHelper;
    /**
     * Starts empty so a failed query leaves a list with no rows instead of null.
     */
    private List<Award> mAwards = new ArrayList<Award>();
    private ListView mAwardsListView;
    private RecyclerView mAwardDetailView;
    private AwardDetailAdapter mAwardDetailAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // OnAwardBackNavigationListener.
        mOnAwardBackNavigationListener = (OnAwardBackNavigationListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_awards, container, false);
        DataBaseHelper dataBaseHelper = ((TC200) getActivity().getApplication()).getCacheManager().getDBHelper();
        try {
            mAwardsDaoHelper = new AwardsDaoHelper(getActivity(), dataBaseHelper.getAwardsDao(), dataBaseHelper.getAwardTypeDao());
            // The UNITS_SETTINGS value, 0 when unset, is passed to the helper unchanged.
            int unit = getActivity().getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE).getInt("UNITS_SETTINGS", 0);
            mAwards = mAwardsDaoHelper.getMostRecentAwards(unit);
        } catch (SQLException e) {
            // The error is only printed, and the list falls back to its "no awards yet" view.
            e.printStackTrace();
        }
        List<String> rows = new ArrayList<String>();
        for (Award award : mAwards) {
            rows.add(award.getmAwardType().getmName());
        }
        mAwardsListView = (ListView) rootView.findViewById(R.id.list_view_awards);
        mAwardsListView.setEmptyView(rootView.findViewById(R.id.text_view_no_awards_yet));
        mAwardsListView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.custom_journal_drop_down_item, rows));
        mAwardsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row position equals the index in mAwards because the rows were built from it in
                // order.
                showDetailView(mAwards.get(position));
            }
        });
        mAwardDetailView = (RecyclerView) rootView.findViewById(R.id.recycler_view_award_detail);
        mAwardDetailView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAwardDetailAdapter = new AwardDetailAdapter(getActivity());
        mAwardDetailView.setAdapter(mAwardDetailAdapter);
        return rootView;
    }

    private void showDetailView(Award award) {
        // The history is copied into a new ArrayList before the adapter gets it, and
        // notifyDataSetChanged redraws the RecyclerView with it.
        mAwardDetailAdapter.setmAwardsList(new ArrayList<Award>(mAwardsDaoHelper.getAwardsOfType(award.getmAwardType())));
        mAwardDetailAdapter.notifyDataSetChanged();
        // Hiding the list while showing the detail gives closeDetailView its state check.
        mAwardsListView.setVisibility(View.GONE);
        mAwardDetailView.setVisibility(View.VISIBLE);
    }

    /** Back: from an award's history to the list, from the list out of the screen. */
    public void closeDetailView() {
        // The RecyclerView's visibility is the only marker of the history view, set in
        // showDetailView.
        if (mAwardDetailView.getVisibility() == View.VISIBLE) {
            mAwardDetailView.setVisibility(View.GONE);
            mAwardsListView.setVisibility(View.VISIBLE);
        } else {
            mOnAwardBackNavigationListener.executeBackNavigation();
        }
    }
}
