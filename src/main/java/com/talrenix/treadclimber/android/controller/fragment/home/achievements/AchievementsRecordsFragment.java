/*
 * Builds the records card: reads award records for the saved unit through AwardsDaoHelper, appends
 * four workout and week records, and shows the list with AchievementsRecordsAdapter. onCreate
 * reads the unit setting and creates the DAOs and helpers, which initViews needs when onCreateView
 * runs. While the fragment is resumed, a local receiver for Constants.SYNC_FINISHED rebuilds the
 * same list and hands it to the adapter. The return arrow disables itself before triggering the
 * activity's back handling.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.achievements;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.dataaccess.WeekDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.WorkoutDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.awards.AwardsDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.model.AwardType;
import com.talrenix.treadclimber.android.model.Week;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.Constants;

import java.sql.SQLException;
import java.util.ArrayList;

public class AchievementsRecordsFragment extends Fragment
{
    private DataBaseHelper mDataBaseHelper;
    private CacheManager mCacheManager;

    private Dao<Workout, Integer> mWorkoutDao;
    private Dao<Week, Integer> mWeekDao;
    private Dao<Award, Integer> mAwardsDao;
    private Dao<AwardType, Integer> mAwardTypeDao;

    private WorkoutDaoHelper mWorkoutDaoHelper;
    private WeekDaoHelper mWeekDaoHelper;
    private AwardsDaoHelper mAwardDaoHelper;

    private RecyclerView mRecyclerViewHomeAchievements;
    private AchievementsRecordsAdapter mAchievementsAwardsAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Award records come first, followed by the four appended records; a missing record is stored
     * as null so later ones keep their index.
     */
    private ArrayList<Object> mAwardsList;

    private TextView mTxtViewBottomTitle;
    private ImageView mImgViewAchievementsReturnArrow;
    private SharedPreferences mSettings;
    /**
     * Defaults to 0 when the setting is absent, which the adapter treats as US units.
     */
    private int mUnit;

    public static AchievementsRecordsFragment newInstance()
    {
        AchievementsRecordsFragment fragment = new AchievementsRecordsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AchievementsRecordsFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSettings = getActivity().getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        // Read only in onCreate, so a unit change takes effect when the fragment is next created.
        mUnit = mSettings.getInt("UNITS_SETTINGS", 0);
        initDatabaseComponents();
    }

    private void initDatabaseComponents()
    {
        mCacheManager = ((TC200)getActivity().getApplication()).getCacheManager();
        mDataBaseHelper = mCacheManager.getDBHelper();
        try
        {
            mAwardsDao = mDataBaseHelper.getAwardsDao();
            mWeekDao = mDataBaseHelper.getWeekDao();
            mAwardTypeDao = mDataBaseHelper.getAwardTypeDao();
            mWorkoutDao = mDataBaseHelper.getNewWorkoutDao();

            mWorkoutDaoHelper = new WorkoutDaoHelper(mWorkoutDao);
            mWeekDaoHelper = new WeekDaoHelper(mWeekDao);
            // Unlike the other two helpers, AwardsDaoHelper also receives the activity.
            mAwardDaoHelper = new AwardsDaoHelper(getActivity(), mAwardsDao, mAwardTypeDao);
        }
        catch (SQLException e)
        {
            // If a DAO lookup throws, the stack trace is printed and the helpers that follow
            // remain unset, yet initViews and the receiver use them.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_achievements_records, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        registerBroadcastReceivers();
    }

    private void registerBroadcastReceivers()
    {
        IntentFilter syncDataFinishedIntent = new IntentFilter(Constants.SYNC_FINISHED);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(syncDataFinishedReceiver, syncDataFinishedIntent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterBroadcastReceivers();
    }

    private void unregisterBroadcastReceivers()
    {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(syncDataFinishedReceiver);
    }

    private void initViews(View rootView)
    {
        mRecyclerViewHomeAchievements = (RecyclerView)rootView.findViewById(R.id.recycler_view_home_achievements);
        mRecyclerViewHomeAchievements.setVisibility(View.VISIBLE);
        mLinearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerViewHomeAchievements.setLayoutManager(mLinearLayoutManager);

        // The helper result is copied so addMissingRecordDataToList can append to it.
        mAwardsList = new ArrayList<>(mAwardDaoHelper.getAwardsForHomeRecordCard(mUnit));
        addMissingRecordDataToList();
        // The adapter copies this list, so later appends to mAwardsList do not reach it; the
        // receiver passes a fresh list through setmAwardsList instead.
        mAchievementsAwardsAdapter = new AchievementsRecordsAdapter(getActivity().getApplicationContext(), mAwardsList, mUnit);
        mRecyclerViewHomeAchievements.setAdapter(mAchievementsAwardsAdapter);

        mTxtViewBottomTitle = (TextView)rootView.findViewById(R.id.text_view_bottom_title);
        mTxtViewBottomTitle.setText(getString(R.string.home_card_back_bottom_title_records));

        mImgViewAchievementsReturnArrow = (ImageView)rootView.findViewById(R.id.image_view_achievements_return_arrow);
        mImgViewAchievementsReturnArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                disableFlipArrowClickEvent();
                getActivity().onBackPressed();
            }
        });
    }

    private void disableFlipArrowClickEvent()
    {
        mImgViewAchievementsReturnArrow.setEnabled(false);
        mImgViewAchievementsReturnArrow.setClickable(false);
    }

    public BroadcastReceiver syncDataFinishedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A new list is built rather than appending to the old one, since
            // addMissingRecordDataToList only adds and reusing the list would repeat the records.
            mAwardsList = new ArrayList<>(mAwardDaoHelper.getAwardsForHomeRecordCard(mUnit));
            addMissingRecordDataToList();
            mAchievementsAwardsAdapter.setmAwardsList(mAwardsList);
        }
    };

    // Appends the workout and week records in the row order the adapter expects
    private void addMissingRecordDataToList()
    {
        // The adapter reads position 1 as a duration in seconds, 2 as a distance, 3 as calories
        // per workout and 4 as calories per week; these land there only when the award part holds
        // exactly one item.
        addLongestWorkoutToList();
        addMostDistancePerWorkoutToList();
        addMostCaloriesPerWorkoutToList();
        addMostCaloriesPerWeekToList();
    }

    private void addLongestWorkoutToList()
    {
        // When no workout is found, null is stored and the adapter renders a zero duration.
        Workout longestWorkout = mWorkoutDaoHelper.getLongestWorkout(0);
        if (longestWorkout != null)
        {
            mAwardsList.add(longestWorkout.getmElapsedTime());
        }
        else
        {
            // Adding null instead of skipping keeps the following records at their expected
            // positions.
            mAwardsList.add(null);
        }
    }

    private void addMostCaloriesPerWorkoutToList()
    {
        Workout highestCalorieWorkout = mWorkoutDaoHelper.getHighestCalorieWorkout(0);
        if (highestCalorieWorkout != null)
        {
            mAwardsList.add(highestCalorieWorkout.getmCalories());
        }
        else
        {
            mAwardsList.add(null);
        }
    }

    private void addMostDistancePerWorkoutToList()
    {
        Workout highestMilesWorkout = mWorkoutDaoHelper.getLongestDistanceWorkout(0);
        if (highestMilesWorkout != null)
        {
            // The raw distance is stored; the adapter converts it to miles or kilometres from
            // mUnit.
            mAwardsList.add(highestMilesWorkout.getmDistance());
        }
        else
        {
            mAwardsList.add(null);
        }
    }

    private void addMostCaloriesPerWeekToList()
    {
        // The week with the highest calorie total supplies the last record; with no week found,
        // null is stored and the adapter shows "0".
        Week weekMostCalories = mWeekDaoHelper.getWeekWithMostCalories();
        if (weekMostCalories != null)
        {
            mAwardsList.add(weekMostCalories.getmTotalWorkoutsCalories());
        }
        else
        {
            mAwardsList.add(null);
        }
    }
}
