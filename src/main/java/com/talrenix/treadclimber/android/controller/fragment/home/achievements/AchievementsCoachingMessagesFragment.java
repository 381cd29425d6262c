/*
 * Shows the active coaching messages in a vertical list and keeps a "more messages" arrow visible
 * while messages remain below the first fully visible one. onCreate builds the coaching-message
 * helper from the application's cache manager before onCreateView runs, because initViews reads
 * the active messages through that helper. While the fragment is resumed, a local broadcast
 * receiver reloads the messages when the coaching-message check finishes, updates the stored count
 * and re-evaluates the arrow. The return arrow disables itself and then hands control to the
 * activity's back handling.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.achievements;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.talrenix.treadclimber.android.dataaccess.CoachingMessagesDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.ActiveCoachingMessage;
import com.talrenix.treadclimber.android.model.CoachingMessage;
import com.talrenix.treadclimber.android.util.Constants;

import java.sql.SQLException;
import java.util.ArrayList;

public class AchievementsCoachingMessagesFragment extends Fragment
{
    private DataBaseHelper mDataBaseHelper;
    private CacheManager mCacheManager;

    private Dao<CoachingMessage, Integer> mCoachingMsgDao;
    private Dao<ActiveCoachingMessage, Integer> mActiveCoachingMsgDao;

    private CoachingMessagesDaoHelper mCoachingMsgDaoHelper;

    private CoachingMessagesAdapter mCoachingMessagesAdapter;
    private RecyclerView mRecyclerViewHomeAchievements;
    private LinearLayoutManager mLinearLayoutManager;

    private TextView mTxtViewBottomTitle;
    private ImageView mImgViewArrowMoreMsg, mImgViewAchievementsReturnArrow;

    /**
     * Count of messages currently in the adapter, compared against the first fully visible
     * position to decide the arrow's visibility; set in initViews and replaced by the receiver.
     */
    private int mCoachingListSize = 0;

    /**
     * The arguments bundle is empty and nothing in this fragment reads it.
     */
    public static AchievementsCoachingMessagesFragment newInstance()
    {
        AchievementsCoachingMessagesFragment fragment = new AchievementsCoachingMessagesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AchievementsCoachingMessagesFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initDatabaseComponents();
    }

    private void initDatabaseComponents()
    {
        // Needs the fragment to be attached, since it casts the activity's Application to TC200 to
        // reach the shared cache manager.
        mCacheManager = ((TC200)getActivity().getApplication()).getCacheManager();
        mDataBaseHelper = mCacheManager.getDBHelper();
        try
        {
            mCoachingMsgDao = mDataBaseHelper.getCoachingMessageDao();
            mActiveCoachingMsgDao = mDataBaseHelper.getActiveCoachingMessageDao();

            // initViews and the receiver both read messages through this helper, so they rely on
            // it having been created here; if a DAO lookup throws SQLException, the stack trace is
            // printed and the helper stays unset.
            mCoachingMsgDaoHelper = new CoachingMessagesDaoHelper(getActivity().getApplicationContext(), mCoachingMsgDao, mActiveCoachingMsgDao);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_achievements_coaching_messages, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering here and unregistering in onPause means broadcasts only reach this fragment
        // while it is resumed; onResume does not reload the list, so a check that finishes while
        // paused is not applied.
        registerBroadcastReceivers();
    }

    private void registerBroadcastReceivers()
    {
        IntentFilter coachingMsgCheckingIntent = new IntentFilter(Constants.COACHING_MSG_CHECKING_DONE);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(coachingMsgCheckingDoneReceiver, coachingMsgCheckingIntent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterBroadcastReceivers();
    }

    private void unregisterBroadcastReceivers()
    {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(coachingMsgCheckingDoneReceiver);
    }

    private void initViews(View rootView)
    {
        mRecyclerViewHomeAchievements = (RecyclerView)rootView.findViewById(R.id.recycler_view_home_achievements);
        mRecyclerViewHomeAchievements.setScrollbarFadingEnabled(true);
        mRecyclerViewHomeAchievements.setVisibility(View.VISIBLE);
        mLinearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerViewHomeAchievements.setLayoutManager(mLinearLayoutManager);

        // The helper's result is copied into a new ArrayList before it is handed to the adapter.
        ArrayList<CoachingMessage> coachingMessageArrayList = new ArrayList<>(mCoachingMsgDaoHelper.getAllActiveCoachingMsg());
        // Scrolling compares positions against this count, taken when the view is built. The
        // receiver below updates it.
        mCoachingListSize = coachingMessageArrayList.size();
        mCoachingMessagesAdapter = new CoachingMessagesAdapter(getActivity().getApplicationContext(), coachingMessageArrayList);
        mRecyclerViewHomeAchievements.setAdapter(mCoachingMessagesAdapter);

        setRecyclerViewOnScrollListener();
        // Passes the initial count; initMoreMsgArrow can only show the arrow, so with zero or one
        // message it keeps the visibility set by the layout.
        initMoreMsgArrow(rootView, coachingMessageArrayList.size());
        initBottomTitle(rootView);
        initReturnArrow(rootView);
    }

    private void initMoreMsgArrow(View rootView, int coachingMsgListSize)
    {
        mImgViewArrowMoreMsg = (ImageView)rootView.findViewById(R.id.image_view_arrow_more_msg);
        // Example: three messages show the arrow at once; a single message leaves it as the layout
        // defines it.
        if (coachingMsgListSize > 1)
            showArrowMoreMSg();
    }

    private void initBottomTitle(View rootView)
    {
        mTxtViewBottomTitle = (TextView)rootView.findViewById(R.id.text_view_bottom_title);
        mTxtViewBottomTitle.setText(getString(R.string.home_card_back_bottom_title_coaching));
    }

    private void initReturnArrow(View rootView)
    {
        mImgViewAchievementsReturnArrow = (ImageView)rootView.findViewById(R.id.image_view_achievements_return_arrow);
        mImgViewAchievementsReturnArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabling the arrow first stops a quick second tap from calling onBackPressed
                // again.
                disableFlipArrowClickEvent();
                getActivity().onBackPressed();
            }
        });
    }

    private void setRecyclerViewOnScrollListener()
    {
        // onScrolled fires on each scroll step, so the arrow check runs continuously while the
        // list moves; onScrollStateChanged only forwards to the superclass.
        mRecyclerViewHomeAchievements.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                checkIfArrowMoreMsgIsStillNeeded();
            }
        });
    }

    // Hides the "more messages" arrow once the last message is fully visible, shows it again otherwise
    private void checkIfArrowMoreMsgIsStillNeeded()
    {
        // Example with mCoachingListSize 3: first fully visible position 2 gives 2 + 1 == 3 and
        // hides the arrow; position 0 gives 1 < 3 and shows it. When no item is fully visible the
        // layout manager returns RecyclerView.NO_POSITION (-1), so the sum is 0, which hides the
        // arrow only for an empty list.
        if ((mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() + 1) == mCoachingListSize)
        {
            hideArrowMoreMsg();
        }
        else if ((mCoachingListSize > 1) && ((mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() + 1) < mCoachingListSize))
        {
            showArrowMoreMSg();
        }
    }

    private void hideArrowMoreMsg()
    {
        mImgViewArrowMoreMsg.setVisibility(View.GONE);
    }

    private void showArrowMoreMSg()
    {
        mImgViewArrowMoreMsg.setVisibility(View.VISIBLE);
    }

    /**
     * The count must be replaced before checkIfArrowMoreMsgIsStillNeeded runs, because the check
     * compares positions against mCoachingListSize, not against the adapter.
     */
    public BroadcastReceiver coachingMsgCheckingDoneReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ArrayList<CoachingMessage> coachingMessageArrayList = new ArrayList<>(mCoachingMsgDaoHelper.getAllActiveCoachingMsg());
            mCoachingMessagesAdapter.setmCoachingMessagesList(coachingMessageArrayList);
            mCoachingListSize = coachingMessageArrayList.size();
            checkIfArrowMoreMsgIsStillNeeded();
        }
    };

    /**
     * Clears both the enabled and clickable flags so the arrow ignores further taps.
     */
    private void disableFlipArrowClickEvent()
    {
        mImgViewAchievementsReturnArrow.setEnabled(false);
        mImgViewAchievementsReturnArrow.setClickable(false);
    }
}
