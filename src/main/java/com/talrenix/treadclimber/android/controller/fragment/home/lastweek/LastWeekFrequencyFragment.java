/*
 * Draws a bar chart of workout counts for the most recent weeks and writes a coaching message
 * about the current week. The message compares the current week either with a weekly workout goal
 * or with the previous week, depending on a stored preference. onCreate reads preferences, opens
 * the DAOs, records the workout count and looks up the user. onCreateView then binds the views and
 * calls loadData, whose first step, loadGraphicData, fills mCurrentWeek and mPreviousWeek for the
 * message methods to read. While the fragment is resumed, a sync-finished local broadcast repeats
 * loadData if the workout table has grown past the recorded count.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.lastweek;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.dataaccess.GoalsDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.WeekDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.GoalType;
import com.talrenix.treadclimber.android.model.TrainingGoal;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Week;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.view.graphics.VerticalBarGraphicView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LastWeekFrequencyFragment extends Fragment
{
    private User mCurrentUser;

    private CacheManager mCacheManager;
    private DataBaseHelper mDataBaseHelper;
    private WeekDaoHelper mWeekDaoHelper;
    private GoalsDaoHelper mGoalsDaoHelper;

    //Dao objects
    private Dao<Week, Integer> mWeekDao;
    private Dao<Workout, Integer> mWorkoutDao;
    private Dao<TrainingGoal, Integer> mTrainingGoalsDao;

    //Shared Preferences
    private SharedPreferences mSettings;
    private int mUserIndex;
    private boolean mGoalsEnabled;

    //UI components
    private TextView mTxtViewFirstLabel;
    private TextView mTxtViewSecondLabel;
    private ImageView mImgViewReturnArrow;
    private VerticalBarGraphicView mVerticalBarView;

    /**
     * Workout row count taken once in initDatabaseComponents; areNewWorkoutsAvailable compares the
     * table's live count against this value, and no code here updates it.
     */
    private long mCurrentNumberOfWorkouts;

    /**
     * Indices into the list from getMostRecentWeeks: index 0 is read as the current week and index
     * 1 as the previous week, so that list needs at least two entries.
     */
    private static final int CURRENT_WEEK = 0;
    private static final int PREVIOUS_WEEK = 1;
    private static final int NUMBER_OF_WEEKS = 6;

    private DateTimeFormatter mDateFormatter;
    private Week mCurrentWeek;
    private Week mPreviousWeek;

    /**
     * The arguments bundle is empty; the fragment reads all of its data from preferences and the
     * database.
     */
    public static LastWeekFrequencyFragment newInstance()
    {
        LastWeekFrequencyFragment fragment = new LastWeekFrequencyFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: getCurrentUser needs mUserIndex from the preferences and mDataBaseHelper
        // from initDatabaseComponents.
        super.onCreate(savedInstanceState);

        getSharedPreferences();

        initDatabaseComponents();

        getCurrentUser();

        // The formatter is built here because loadGraphicData, first reached from onCreateView,
        // uses it for the bar labels.
        mDateFormatter = DateTimeFormat.forPattern(getString(R.string.home_card_calories_date_format));
    }

    private void getSharedPreferences()
    {
        mSettings = getActivity().getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        // When no index is stored this is -1; getCurrentUser still queries with it and leaves
        // mCurrentUser null if no row matches.
        mUserIndex = mSettings.getInt("USER_INDEX", -1);
        // Read only once, so toggling goals takes effect only when a new fragment instance is
        // created.
        mGoalsEnabled = mSettings.getBoolean("GOALS_ENABLED", false);//by default disabled
    }

    private void initDatabaseComponents()
    {
        // Assumes the host application is a TC200; any other Application class causes a
        // ClassCastException.
        mCacheManager = ((TC200) getActivity().getApplication()).getCacheManager();
        mDataBaseHelper = mCacheManager.getDBHelper();

        try
        {
            mWeekDao = mDataBaseHelper.getWeekDao();
            mWorkoutDao = mDataBaseHelper.getNewWorkoutDao();
            mTrainingGoalsDao = mDataBaseHelper.getNewTrainingGoalsDao();
            mGoalsDaoHelper = new GoalsDaoHelper(mTrainingGoalsDao);
            mWeekDaoHelper = new WeekDaoHelper(mWeekDao);
            mCurrentNumberOfWorkouts = mWorkoutDao.countOf();
        }
        catch (SQLException e)
        {
            // The exception is only printed; any DAO or helper after the failing call stays null,
            // and the workout count stays 0.
            e.printStackTrace();
        }
    }

    private void getCurrentUser()
    {
        try
        {
            Dao<User, Integer> userDao = mDataBaseHelper.getNewUserDao();
            // Users are matched on the stored index; if several rows match, only the first is
            // used.
            List<User> usersList = userDao.queryBuilder().where().eq(User.USER_INDEX, mUserIndex).query();
            if(usersList.size() > 0)
            {
                mCurrentUser = usersList.get(0);
            }
        }
        catch (SQLException e)
        {
            // On failure the exception is only printed and mCurrentUser stays null, which
            // loadDataComparedToLastWeeks treats as having no workouts.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_last_week_frequency, container, false);

        initViews(rootView);
        // Runs every time the view is created, so a recreated view gets fresh data.
        loadData();

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering here and unregistering in onPause limits broadcast handling to the period
        // when the fragment is resumed and keeps the receiver from outliving it.
        registerBroadcastReceivers();
    }

    private void registerBroadcastReceivers()
    {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).
                registerReceiver(syncDataFinishedReceiver, new IntentFilter(Constants.SYNC_FINISHED));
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

    /**
     * LocalBroadcastManager delivers on the main thread, so loadData can update the views directly
     * from here.
     */
    public BroadcastReceiver syncDataFinishedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(areNewWorkoutsAvailable())
            {
                loadNewDataAfterSyncFinished();
            }
        }
    };

    private void loadNewDataAfterSyncFinished()
    {
        loadData();
    }

    private boolean areNewWorkoutsAvailable()
    {
        boolean newWorkoutsAvailable = false;
        try
        {
            // Only a strictly larger count triggers a reload. An equal or smaller count, or a
            // failing query, returns false.
            if(mCurrentNumberOfWorkouts < mWorkoutDao.countOf())
            {
                newWorkoutsAvailable = true;
            }
        } catch (SQLException e)
        {
            e.printStackTrace();
        }
        return newWorkoutsAvailable;
    }

    private void initViews(View rootView)
    {
        mTxtViewFirstLabel = (TextView) rootView.findViewById(R.id.text_view_first_info_label);
        mTxtViewSecondLabel = (TextView) rootView.findViewById(R.id.text_view_second_info_label);
        mImgViewReturnArrow = (ImageView) rootView.findViewById(R.id.image_view_return_arrow);
        mVerticalBarView = (VerticalBarGraphicView) rootView.findViewById(R.id.vertical_bar_view_frequency);

        mImgViewReturnArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabling the arrow first keeps quick repeated taps from sending more than one
                // back press.
                disableFlipArrowClickEvent();
                getActivity().onBackPressed();
            }
        });
    }

    private void disableFlipArrowClickEvent()
    {
        mImgViewReturnArrow.setEnabled(false);
        mImgViewReturnArrow.setClickable(false);
    }

    private void loadData()
    {
        // Must run before the message methods, which read mCurrentWeek and mPreviousWeek set by
        // this call.
        loadGraphicData();

        if(mGoalsEnabled)
        {
            loadDataComparedToGoals();
        }
        else
        {
            loadDataComparedToLastWeeks();
        }
    }

    private void loadDataComparedToGoals()
    {
        mTxtViewFirstLabel.setText(getString(R.string.home_card_last_week_goals_for_this_week));

        // Looks up the workouts-per-week goal for the week that contains the current moment.
        TrainingGoal mCurrentNumberWorkoutsGoal = mGoalsDaoHelper.getGoalFromSpecificWeek(mCurrentUser, new DateTime(), GoalType.WORKOUTS_PER_WEEK);

        if(mCurrentNumberWorkoutsGoal != null)
        {
            // The goal value is stored as text; text that is not an integer makes parseInt throw
            // NumberFormatException.
            int goalWorkoutsAmount = Integer.parseInt(mCurrentNumberWorkoutsGoal.getmGoalValue());
            setGoalCoachingMessage(goalWorkoutsAmount);
        }
        else
        {
            setDataWhenGoalNotAvailable();
        }
    }

    private void setDataWhenGoalNotAvailable()
    {
        mTxtViewSecondLabel.setText(getString(R.string.home_card_goal_not_available));
    }

    /**
     * Three-way choice: equal, above, or below the goal. Example: goal 4 with 6 workouts done goes
     * to setExceededGoalMsg with a difference of 2.
     */
    private void setGoalCoachingMessage(int goalWorkoutsAmount)
    {
        if(goalWorkoutsAmount == mCurrentWeek.getmTotalWorkouts())
        {
            mTxtViewSecondLabel.setText(getString(R.string.home_card_last_week_frequency_reached_goals));
        }
        else if(mCurrentWeek.getmTotalWorkouts() > goalWorkoutsAmount)
        {
            setExceededGoalMsg(goalWorkoutsAmount);
        }
        else
        {
            setGoalNotReachedMsg(goalWorkoutsAmount);
        }
    }

    private void setExceededGoalMsg(int goalWorkoutsAmount)
    {
        // The difference is passed twice: first to choose the plural form, then as the format
        // argument. Goal 4 with 6 done gives the quantity 2 for both.
        mTxtViewSecondLabel.setText(getResources().getQuantityString(R.plurals.home_card_last_week_frequency_exceeded_goals,
                mCurrentWeek.getmTotalWorkouts() - goalWorkoutsAmount,
                mCurrentWeek.getmTotalWorkouts() - goalWorkoutsAmount));
    }

    private void setGoalNotReachedMsg(int goalWorkoutsAmount)
    {
        // The two plural strings are joined. The first uses the number of workouts done and the
        // second the shortfall: goal 5 with 2 done gives 2 and then 3.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getResources().getQuantityString(R.plurals.home_card_last_week_frequency_not_reached_goals,
                mCurrentWeek.getmTotalWorkouts(),
                mCurrentWeek.getmTotalWorkouts()));

        stringBuilder.append(getResources().getQuantityString(R.plurals.home_card_last_week_frequency_not_reached_goals_second_part,
                goalWorkoutsAmount - mCurrentWeek.getmTotalWorkouts(),
                goalWorkoutsAmount - mCurrentWeek.getmTotalWorkouts()));

        mTxtViewSecondLabel.setText(stringBuilder);
    }

    private void loadDataComparedToLastWeeks()
    {
        mTxtViewFirstLabel.setText(getString(R.string.home_card_last_week_compared_to_previous_week));
        // A null user, or zero workouts in both weeks, shows the generic empty message. A previous
        // week of zero with some current workouts gets its own message, because there is nothing
        // to compare against.
        if(mCurrentUser != null && !lastWeeksHaveNoWorkouts())
        {
            if(mPreviousWeek.getmTotalWorkouts() == 0)
            {
                mTxtViewSecondLabel.setText(getString(R.string.home_card_last_week_no_workouts_available_for_previous_week));
            }
            else
            {
                setCoachingMessage();
            }
        }
        else
        {
            mTxtViewSecondLabel.setText(getString(R.string.home_card_last_week_no_workouts_available));
        }
    }

    private boolean lastWeeksHaveNoWorkouts()
    {
        // True only when both the current and the previous week have zero workouts.
        return mPreviousWeek.getmTotalWorkouts() == 0 && mCurrentWeek.getmTotalWorkouts() == 0;
    }

    private void setCoachingMessage()
    {
        // Example: previous 3 and current 5 gives "exceeded by 2"; previous 4 and current 1 gives
        // the two-part message with 1 done and 3 short.
        if(mPreviousWeek.getmTotalWorkouts() == mCurrentWeek.getmTotalWorkouts())
        {
            mTxtViewSecondLabel.setText(getString(R.string.home_card_last_week_frequency_reached_last_week));
        }
        else if(mCurrentWeek.getmTotalWorkouts() > mPreviousWeek.getmTotalWorkouts())
        {
            setExceededPreviousWeekMsg();
        }
        else
        {
            setNotReachedPreviousWeekMsg();
        }
    }

    private void setExceededPreviousWeekMsg()
    {
        // As in setExceededGoalMsg, the difference both selects the plural form and fills the
        // format argument.
        mTxtViewSecondLabel.setText(getResources().getQuantityString(R.plurals.home_card_last_week_frequency_exceeded_last_week,
                mCurrentWeek.getmTotalWorkouts() - mPreviousWeek.getmTotalWorkouts(),
                mCurrentWeek.getmTotalWorkouts() - mPreviousWeek.getmTotalWorkouts()));
    }

    private void setNotReachedPreviousWeekMsg()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getResources().getQuantityString(R.plurals.home_card_last_week_frequency_not_reached_last_week,
                mCurrentWeek.getmTotalWorkouts(),
                mCurrentWeek.getmTotalWorkouts()));

        stringBuilder.append(getResources().getQuantityString(R.plurals.home_card_last_week_frequency_not_reached_last_week_second_part,
                mPreviousWeek.getmTotalWorkouts() - mCurrentWeek.getmTotalWorkouts(),
                mPreviousWeek.getmTotalWorkouts() - mCurrentWeek.getmTotalWorkouts()));

        mTxtViewSecondLabel.setText(stringBuilder);
    }

    public void loadGraphicData()
    {
        // Copied into an ArrayList. Fewer than two returned weeks makes get(PREVIOUS_WEEK) throw
        // IndexOutOfBoundsException.
        ArrayList<Week> weeksList = new ArrayList<Week>(mWeekDaoHelper.getMostRecentWeeks(NUMBER_OF_WEEKS));

        mCurrentWeek = weeksList.get(CURRENT_WEEK);
        mPreviousWeek = weeksList.get(PREVIOUS_WEEK);

        ArrayList<Double> values = new ArrayList<Double>();
        ArrayList<String> topValuesTextList = new ArrayList<String>();
        ArrayList<String> bottomDatesTextList = new ArrayList<String>();

        for(Week week : weeksList)
        {
            // Each week adds one bar, one top label with the workout count, and one bottom label
            // with the week's start date, all in list order.
            topValuesTextList.add(String.valueOf(week.getmTotalWorkouts()));
            values.add((double) week.getmTotalWorkouts());
            bottomDatesTextList.add(String.valueOf(week.getmInitialDate().toString(mDateFormatter)));
        }

        // Both label rows are turned on before the text lists and data are set.
        mVerticalBarView.setmDrawBottomValues(true);
        mVerticalBarView.setmDrawTopValues(true);
        mVerticalBarView.setTopTextList(topValuesTextList);
        mVerticalBarView.setBottomTextList(bottomDatesTextList);
        // The largest value is passed as the chart's maximum, so an empty list makes
        // Collections.max throw NoSuchElementException. If every week has zero workouts, the
        // maximum passed is 0.0.
        mVerticalBarView.setDataList(values, Collections.max(values));

    }
}
