/*
 * Builds the back face of a home "last week" card. onCreate reads user settings from shared
 * preferences, opens the DAOs and looks up the current user. onCreateView then loads the most
 * recent weeks and hands them to a loader chosen by the FRAGMENT_TYPE argument: calories, distance
 * or time. That loader writes straight into this fragment's public views and returns per-week bar
 * values and labels, which updateGraphicData draws. While the fragment is resumed, a local
 * SYNC_FINISHED broadcast reloads everything, but only once the workout count has grown past the
 * count taken in onCreate.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.lastweek;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.fragment.home.ResizeAnimation;
import com.talrenix.treadclimber.android.dataaccess.GoalsDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.WeekDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.TrainingGoal;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Week;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.Util;
import com.talrenix.treadclimber.android.view.CircleDisplay;
import com.talrenix.treadclimber.android.view.graphics.HorizontalBarGraphicView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LastWeekGenericFragment extends Fragment {

    /**
     * These views are public because the loaders, which are given this fragment, set their text,
     * visibility and circle values directly.
     */
    public CircleDisplay mCircleGraphic;
    public HorizontalBarGraphicView mBarHorizontalGraphicView;
    public TextView mTxtViewBottomTitle;
    public TextView mTxtViewFirstInfoLabel;
    public TextView mTxtViewSecondInfoLabel;
    public TextView mTxtViewThirdInfoLabel;
    public ImageView mImgViewReturnArrow;

    /**
     * These are the side labels for the four bars, paired by index with mWeeksList, whose index 0
     * is treated as the current week.
     */
    private static final String THIS_WEEK = "THIS WEEK";
    private static final String ONE_WEEK_AGO = "1 WEEK AGO";
    private static final String TWO_WEEKS_AGO = "2 WEEKS AGO";
    private static final String THREE_WEEKS_AGO = "3 WEEKS AGO";

    /**
     * Four weeks are requested, matching the four side labels in updateGraphicData;
     * loadLastWeeksData reads indices 0 and 1, so at least two weeks must come back.
     */
    private static final int NUMBER_OF_WEEKS = 4;

    private static final int CURRENT_WEEK = 0;
    private static final int PREVIOUS_WEEK = 1;

    private SharedPreferences mSettings;

    private DataBaseHelper mDataBaseHelper;
    private CacheManager mCacheManager;
    private Dao<TrainingGoal, Integer> mTrainingGoalsDao;
    private Dao<Week, Integer> mWeekDao;
    private Dao<Workout, Integer> mWorkoutDao;

    private WeekDaoHelper mWeekDaoHelper;
    private GoalsDaoHelper mGoalsDaoHelper;

    private User mCurrentUser;
    private Week mCurrentWeek;
    private Week mPreviousWeek;

    /**
     * This list is public so the loaders can walk it and build one bar entry per week in this
     * order.
     */
    public List<Week> mWeeksList;

    /**
     * Holds -1 when USER_INDEX has never been stored; it is the key used by getCurrentUser.
     */
    private int mUserIndex;
    private boolean mGoalsEnabled;
    /**
     * A value of 0 selects miles and any other value selects kilometres, both here and in the
     * distance loader.
     */
    private int mUnit;

    /**
     * Workout row count taken in onCreate; areNewWorkoutsAvailable compares the live count against
     * this baseline.
     */
    private long mCurrentNumberOfWorkouts;

    private boolean mIsTransitionFromPager;
    /**
     * loadInfo maps 0 to calories, 1 to distance and 2 to time; any other value leaves the labels
     * and graphs unfilled.
     */
    private int mFragmentType;

    /**
     * Used only to delay the card grow animation.
     */
    private Handler mHandler = new Handler();

    private CardView mCardViewCaloriesBack;

    /**
     * Replaced on every load with the lists returned by the chosen loader: one value and one top
     * label per week, in mWeeksList order.
     */
    private ArrayList<Double> mHorizontalGraphicValues = new ArrayList<>();
    private ArrayList<String> mHorizontalGraphicTopValuesTextList = new ArrayList<>();

    /**
     * The flags go into the arguments bundle so onCreate can read them back, including after the
     * system recreates the fragment.
     */
    public static LastWeekGenericFragment newInstance(boolean isTransitionFromPager, int fragmentType) {

        LastWeekGenericFragment fragment = new LastWeekGenericFragment();

        Bundle args = new Bundle();
        args.putBoolean("TRANSITION_FROM_PAGER", isTransitionFromPager);
        args.putInt("FRAGMENT_TYPE", fragmentType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This order is required: preferences supply mUserIndex, and initDatabaseComponents
        // creates mDataBaseHelper, and getCurrentUser needs both.
        getSharedPreferences();
        initDatabaseComponents();
        getCurrentUser();
        if (getArguments() != null) {
            mIsTransitionFromPager = getArguments().getBoolean("TRANSITION_FROM_PAGER");
            mFragmentType = getArguments().getInt("FRAGMENT_TYPE");
        } else {
            // Without arguments mFragmentType keeps its default of 0, so the calories card is
            // shown with the grow animation.
            mIsTransitionFromPager = false;
        }
    }

    private void getSharedPreferences() {
        mSettings = getActivity().getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        mUserIndex = mSettings.getInt("USER_INDEX", -1);
        mGoalsEnabled = mSettings.getBoolean("GOALS_ENABLED", false);
        mUnit = mSettings.getInt("UNITS_SETTINGS", 0);
    }

    private void initDatabaseComponents() {
        // The application object must be a TC200, or this cast throws ClassCastException.
        mCacheManager = ((TC200) getActivity().getApplication()).getCacheManager();
        mDataBaseHelper = mCacheManager.getDBHelper();
        // If any call in this block throws, the DAO and helper fields after it stay null and the
        // stack trace is only printed.
        try {
            mWeekDao = mDataBaseHelper.getWeekDao();
            mWorkoutDao = mDataBaseHelper.getNewWorkoutDao();
            mTrainingGoalsDao = mDataBaseHelper.getNewTrainingGoalsDao();
            mGoalsDaoHelper = new GoalsDaoHelper(mTrainingGoalsDao);
            mWeekDaoHelper = new WeekDaoHelper(mWeekDao);
            //Get the number of workouts stored in the local database
            mCurrentNumberOfWorkouts = mWorkoutDao.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void getCurrentUser() {
        try {
            Dao<User, Integer> userDao = mDataBaseHelper.getNewUserDao();
            List<User> usersList = userDao.queryBuilder()
                    .where()
                    .eq(User.USER_INDEX, mUserIndex)
                    .query();
            // Only the first matching user is used; with no match mCurrentUser stays null, and the
            // loaders receive null and show their no-data state.
            if (usersList.size() > 0) {
                mCurrentUser = usersList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_last_week_generic, container, false);
        initViews(rootView);
        // The card size is set before loadInfo fills the views that initViews just looked up.
        showCardTransition();
        loadInfo();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so syncs that finish while
        // the fragment is paused trigger no reload.
        registerBroadcastReceivers();
    }

    private void registerBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(syncDataFinishedReceiver,
                new IntentFilter(Constants.SYNC_FINISHED));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcastReceivers();
    }

    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(syncDataFinishedReceiver);
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so touching the views from here is
     * allowed.
     */
    public BroadcastReceiver syncDataFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (areNewWorkoutsAvailable()) {
                loadNewDataAfterSyncFinished();
            }
        }
    };

    private void loadNewDataAfterSyncFinished() {
        loadInfo();
    }

    /**
     * Returns true only when the workout count has grown; an equal or smaller count, or a
     * SQLException, gives false and leaves the card as it is.
     */
    private boolean areNewWorkoutsAvailable() {
        boolean newWorkoutsAvailable = false;
        try {
            // For example, if onCreate counted 12 workouts and a sync brings the total to 15, then
            // 12 < 15 and the card reloads.
            if (mCurrentNumberOfWorkouts < mWorkoutDao.countOf()) {
                newWorkoutsAvailable = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return newWorkoutsAvailable;
    }

    private void initViews(View rootView) {
        mCardViewCaloriesBack = (CardView) rootView.findViewById(R.id.card_view_calories_back);
        mTxtViewBottomTitle = (TextView) rootView.findViewById(R.id.text_view_bottom_title);
        mTxtViewFirstInfoLabel = (TextView) rootView.findViewById(R.id.text_view_first_info_label);
        mTxtViewSecondInfoLabel = (TextView) rootView.findViewById(R.id.text_view_second_info_label);
        mTxtViewThirdInfoLabel = (TextView) rootView.findViewById(R.id.text_view_third_info_label);
        mImgViewReturnArrow = (ImageView) rootView.findViewById(R.id.image_view_return_arrow);
        mCircleGraphic = (CircleDisplay) rootView.findViewById(R.id.circle_graphic_display);
        mBarHorizontalGraphicView = (HorizontalBarGraphicView) rootView.findViewById(R.id.horizontal_bar_view);
    }

    private void showCardTransition() {
        // When opened directly the card grows to home_cards_back_height after a delay; when
        // reached from the pager it is set to full size at once.
        if (!mIsTransitionFromPager) {
            executeCardViewFlipGrowAnimation();
        } else {
            setCardViewWithNormalFullSize();
        }
    }

    private void executeCardViewFlipGrowAnimation() {
        // getHeight is read when the runnable runs, 200 ms after onCreateView posts it, rather
        // than at post time.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped if the fragment was detached during the delay, since getResources would
                // then throw.
                if (isAdded()) {
                    ResizeAnimation resizeAnimation = new ResizeAnimation(mCardViewCaloriesBack, -1,
                            mCardViewCaloriesBack.getHeight(), -1,
                            getResources().getDimension(R.dimen.home_cards_back_height));
                    mCardViewCaloriesBack.startAnimation(resizeAnimation);
                }
            }
        }, 200);
    }

    private void setCardViewWithNormalFullSize() {
        // The card's layout params are replaced outright, so any params from the XML are dropped;
        // the card fills its parent with side and bottom margins and no top margin.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        int margin = (int) getResources().getDimension(R.dimen.back_home_card_margin);
        layoutParams.setMargins(margin, 0, margin, margin);
        mCardViewCaloriesBack.setLayoutParams(layoutParams);
    }

    /**
     * The weeks are re-queried on every call, so a reload after sync picks up new data before the
     * chosen loader refills the views.
     */
    private void loadInfo() {
        loadLastWeeksData();
        switch (mFragmentType) {
            case 0:
                loadCaloriesFragmentData();
                break;
            case 1:
                loadMilesFragmentData();
                break;
            case 2:
                loadTimeFragmentData();
                break;
            default:
                break;
        }
    }

    private void loadCaloriesFragmentData() {
        // The loader's constructor reads this fragment's resources, so this must run while the
        // fragment is attached.
        LastWeekCaloriesBackCardDataLoader caloriesBackCardDataLoader = new LastWeekCaloriesBackCardDataLoader(mCurrentUser, mCurrentWeek, mPreviousWeek,
                mGoalsDaoHelper, this, mGoalsEnabled);
        // setupViews configures the circle before the loader calls showValue on it.
        setupViews(R.color.redNautilus, getString(R.string.home_card_last_week_back_bottom_calories_title));
        caloriesBackCardDataLoader.loadCaloriesData();
        // The lists are read only after loadCaloriesData has run.
        mHorizontalGraphicValues = caloriesBackCardDataLoader.getHorizontalGraphicValues();
        mHorizontalGraphicTopValuesTextList = caloriesBackCardDataLoader.getHorizontalGraphicTopTextList();
        updateGraphicData(getResources().getColor(R.color.redNautilus));
    }

    private void loadMilesFragmentData() {
        LastWeekMilesBackCardDataLoader milesBackCardDataLoader = new LastWeekMilesBackCardDataLoader(mCurrentUser, mCurrentWeek, mPreviousWeek,
                this, mUnit);
        // The same loader handles both units; only the bottom title string differs here.
        if (mUnit == 0) {
            setupViews(R.color.miles_circle_graphic_color, getString(R.string.home_card_last_week_back_bottom_miles_title));
        } else {
            setupViews(R.color.miles_circle_graphic_color, getString(R.string.home_card_last_week_back_bottom_kilometers_title));
        }
        milesBackCardDataLoader.loadMilesComparedWithPreviousWeek();
        // For the distance loader, getHorizontalGraphicValues is what fills both lists, so it must
        // be called before getHorizontalGraphicTopTextList or the labels come back empty.
        mHorizontalGraphicValues = milesBackCardDataLoader.getHorizontalGraphicValues();
        mHorizontalGraphicTopValuesTextList = milesBackCardDataLoader.getHorizontalGraphicTopTextList();
        updateGraphicData(getResources().getColor(R.color.last_week_miles_first_graphic_bar_color));
    }

    private void loadTimeFragmentData() {
        LastWeekTimeBackCardDataLoader timeBackCardDataLoader = new LastWeekTimeBackCardDataLoader(mCurrentUser, mCurrentWeek, mPreviousWeek,
                mGoalsDaoHelper, this, mGoalsEnabled);
        setupViews(R.color.time_circle_graphic_color, getString(R.string.home_card_last_week_back_bottom_time_title));
        timeBackCardDataLoader.loadTimeData();
        mHorizontalGraphicValues = timeBackCardDataLoader.getHorizontalGraphicValues();
        mHorizontalGraphicTopValuesTextList = timeBackCardDataLoader.getHorizontalGraphicTopTextList();
        updateGraphicData(getResources().getColor(R.color.last_week_time_first_graphic_bar_color));
    }

    /**
     * Sets the title, styles the circle graphic and installs the back-arrow listener; it runs on
     * every load, so each call replaces the previous listener.
     */
    public void setupViews(int color, String bottomTitle) {
        mTxtViewBottomTitle.setText(bottomTitle);
        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.circle_last_week_graphic_text_size, outValue, true);
        // The raw data word of the resource value is passed on as-is, with no conversion through
        // getDimension.
        int textSize = outValue.data;
        Util.initCustomCircleDisplayGraphic(getActivity(), mCircleGraphic,
                getResources().getColor(color),
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.black),
                textSize,
                getResources().getInteger(R.integer.circle_last_week_graphic_width_percentage));
        mImgViewReturnArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow is disabled before the back press, so a second tap cannot fire a
                // second onBackPressed while the card is leaving.
                disableFlipArrowClickEvent();
                getActivity().onBackPressed();
            }
        });
    }

    private void disableFlipArrowClickEvent() {
        mImgViewReturnArrow.setEnabled(false);
        mImgViewReturnArrow.setClickable(false);
    }

    /**
     * If fewer than two weeks are returned, get(PREVIOUS_WEEK) throws IndexOutOfBoundsException.
     */
    public void loadLastWeeksData() {
        mWeeksList = mWeekDaoHelper.getMostRecentWeeks(NUMBER_OF_WEEKS);
        mCurrentWeek = mWeeksList.get(CURRENT_WEEK);
        mPreviousWeek = mWeeksList.get(PREVIOUS_WEEK);
    }

    /**
     * Bars are paired by index: value i, top label i and side label i. Only the first bar, the
     * current week, gets the colour passed in; the other bars share one colour.
     */
    public void updateGraphicData(int fistGraphicBarColor) {
        ArrayList<String> barSideTextList = new ArrayList<>();
        barSideTextList.add(THIS_WEEK);
        barSideTextList.add(ONE_WEEK_AGO);
        barSideTextList.add(TWO_WEEKS_AGO);
        barSideTextList.add(THREE_WEEKS_AGO);
        mBarHorizontalGraphicView.setmGraphicBarsColor(getResources().getColor(R.color.last_week_graphic_bars_color));
        mBarHorizontalGraphicView.setmFirsGraphicBarColor(fistGraphicBarColor);
        mBarHorizontalGraphicView.setmTopValuesTextColor(getResources().getColor(R.color.white));
        mBarHorizontalGraphicView.setTopTextList(mHorizontalGraphicTopValuesTextList);
        mBarHorizontalGraphicView.setBarSideTextList(barSideTextList);
        // The largest value goes in as the second argument; for values [3.2, 5.0, 0.0, 1.1] that
        // is 5.0. On an empty list Collections.max throws NoSuchElementException.
        mBarHorizontalGraphicView.setDataList(mHorizontalGraphicValues, Collections.max(mHorizontalGraphicValues));
    }
}
