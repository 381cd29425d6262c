/*
 * Shows nearby TreadClimber machines as RecyclerView rows, ordered by descending signal strength,
 * and lets the user pick one to connect to. Scan results enter through addAll or updateList. These
 * copy or edit entries in a SortedList whose callback turns each insert, move, change or removal
 * into the matching notify call. The list, DAO, toast view, skip view and selection flag are
 * static so the static row holder can reach them from its click listener, and each new adapter
 * replaces them. A click on an idle row, when nothing is selected yet, saves that machine into the
 * first stored row or creates one, fades in the toast view and sends a local connect broadcast.
 */
package com.talrenix.treadclimber.android.controller.activity.connectionwizard.connectionlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.TreadClimber;
import com.talrenix.treadclimber.android.util.Constants;

import java.sql.SQLException;
import java.util.List;

public class TreadClimberListAdapter extends RecyclerView.Adapter<TreadClimberListAdapter.TreadClimberRowViewHolder> {

    /**
     * Set on an accepted row click to the object just written to the database; being public and
     * static, it can be read without an adapter instance.
     */
    public static TreadClimber mCurrentSelectedTreadClimber;
    /**
     * Dead band for signal updates: a reading must differ from the stored one by more than this to
     * count as a change, so small fluctuations do not re-sort rows.
     */
    private static final int RANGE_VALUE = 15;
    /**
     * Blocks a second selection: the first accepted click sets it, and only the constructor or
     * setmIsTreadClimberSelected can change it again.
     */
    private static boolean mIsTreadClimberSelected;

    /**
     * Static so the static holder can reach it and the skip view; each constructor call overwrites
     * both with the current screen's views.
     */
    private static View mToastLayout;
    private static TextView mTxtViewSkip;
    /**
     * Busy rows are drawn at half opacity and idle rows at full.
     */
    private static final float UNAVAILABLE_ALPHA = 0.5f;
    private static final float AVAILABLE_ALPHA = 1f;

    /**
     * Read and written only by the row click path, to store the chosen machine as the default.
     */
    private static Dao<TreadClimber, Integer> mTreadClimberDao;
    /**
     * Static because the holder's click listener looks rows up in it by position;
     * initTreadClimberSortedList replaces it on every construction.
     */
    private static SortedList<TreadClimber> mTreadClimberList;

    private DataBaseHelper mDataBaseHelper;
    private Context mContext;

    public TreadClimberListAdapter(Context context, DataBaseHelper dataBaseHelper, View toastLayout,
                                   TextView txtViewSkip) {
        mContext = context;
        mDataBaseHelper = dataBaseHelper;
        // Each new adapter starts with no selection, so a click is accepted again after the screen
        // is recreated.
        mIsTreadClimberSelected = false;
        mToastLayout = toastLayout;
        mTxtViewSkip = txtViewSkip;

        // A failed DAO fetch is only printed; the adapter is still built and its list still
        // initialised.
        try {
            mTreadClimberDao = mDataBaseHelper.getTreadClimberDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        initTreadClimberSortedList();
    }


    @Override
    public TreadClimberRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tread_climber_row,
                        parent,
                        false);

        return new TreadClimberRowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TreadClimberRowViewHolder holder, int position) {
        if(mTreadClimberList.size() > 0) {
            TreadClimber treadClimber = mTreadClimberList.get(position);
            setImageSignal(holder, treadClimber);
            setTreadClimberId(holder, treadClimber);
            setTreadClimberState(holder, treadClimber);

            // Kept in the holder, though the click path re-reads the entry from the list by
            // position before acting.
            holder.mTreadClimber = treadClimber;
        }
    }

    /**
     * The branches are tested from strongest down and the first that holds wins, so a reading that
     * passes isSignalStrong never reaches the weaker checks. Any reading of zero or below fails
     * isVeryWeakSignal, so it shows ic_signal_0 unless an earlier threshold catches it.
     */
    private void setImageSignal(TreadClimberRowViewHolder holder, TreadClimber treadClimber) {
        if (isSignalStrong(treadClimber.getmSignalStrength())) {
            holder.mImageViewSignal.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_signal_4, null));
        } else if (isSignalMedium(treadClimber.getmSignalStrength())) {
            holder.mImageViewSignal.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_signal_3, null));
        } else if (isSignalWeak(treadClimber.getmSignalStrength())) {
            holder.mImageViewSignal.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_signal_2, null));
        } else if (isVeryWeakSignal(treadClimber.getmSignalStrength())) {
            holder.mImageViewSignal.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_signal_1, null));
        } else {
            holder.mImageViewSignal.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_signal_0, null));
        }
    }

    private boolean isSignalStrong(int signal) {
        return signal > TreadClimber.SIGNAL_STRONG;
    }

    private boolean isSignalMedium(int signal) {
        return signal > TreadClimber.SIGNAL_MEDIUM;
    }

    private boolean isSignalWeak(int signal) {
        return signal > TreadClimber.SIGNAL_WEAK;
    }

    private boolean isVeryWeakSignal(int signal) {
        // The upper bound repeats the weak threshold so this check stands on its own, and the
        // lower bound keeps zero and negative readings out of the one-bar icon.
        return signal <= TreadClimber.SIGNAL_WEAK && signal > 0;
    }

    private void setTreadClimberId(TreadClimberRowViewHolder holder, TreadClimber treadClimber) {
        holder.mTextViewTreadClimberId.setText(String.valueOf(treadClimber.getmUniqueID()));
    }

    /**
     * Busy machines show the in-use text, a space and the user number. Both branches set all four
     * alphas because recycled holders keep the previous row's values.
     */
    private void setTreadClimberState(TreadClimberRowViewHolder holder, TreadClimber treadClimber) {
        if (treadClimber.ismIsBusy()) {
            holder.mTextViewTreadClimberState.setText(mContext.getString(R.string.connection_tread_climber_in_use) + Constants.EMPTY_SPACE + treadClimber.getmUserNumber());
            holder.mImageViewSignal.setAlpha(UNAVAILABLE_ALPHA);
            holder.mImageViewTreadClimber.setAlpha(UNAVAILABLE_ALPHA);
            holder.mTextViewTreadClimberId.setAlpha(UNAVAILABLE_ALPHA);
            holder.mTextViewTreadClimberTitle.setAlpha(UNAVAILABLE_ALPHA);
        } else {
            holder.mTextViewTreadClimberState.setText(mContext.getString(R.string.connection_tread_climber_idle));
            holder.mImageViewSignal.setAlpha(AVAILABLE_ALPHA);
            holder.mImageViewTreadClimber.setAlpha(AVAILABLE_ALPHA);
            holder.mTextViewTreadClimberId.setAlpha(AVAILABLE_ALPHA);
            holder.mTextViewTreadClimberTitle.setAlpha(AVAILABLE_ALPHA);
        }
    }


    @Override
    public int getItemCount() {
        return mTreadClimberList.size();
    }

    private void initTreadClimberSortedList() {
        // Highest signal first: for readings 70 and 40, compare returns -1, so 70 sits above 40,
        // and equal readings compare as 0. Identity is the unique ID, and contents count as the
        // same when the signal matches, so the busy flag plays no part in the contents check.
        mTreadClimberList = new SortedList<>(TreadClimber.class,
                new SortedList.Callback<TreadClimber>() {
                    // Strongest signal first
                    @Override
                    public int compare(TreadClimber treadClimber1, TreadClimber treadClimber2) {
                        return (treadClimber1.getmSignalStrength() > treadClimber2.getmSignalStrength()) ? -1 : (treadClimber1.getmSignalStrength() == treadClimber2.getmSignalStrength()) ? 0 : 1;
                    }

                    // Each list callback forwards to the matching RecyclerView notify method,
                    // which keeps the rows in step with the list.
                    @Override
                    public void onInserted(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public void onRemoved(int position, int count) {
                        notifyItemRangeRemoved(position, count);
                    }

                    @Override
                    public void onMoved(int fromPosition, int toPosition) {
                        notifyItemMoved(fromPosition, toPosition);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeChanged(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(TreadClimber oldItem, TreadClimber newItem) {
                        return (oldItem.getmSignalStrength() == newItem.getmSignalStrength());
                    }

                    @Override
                    public boolean areItemsTheSame(TreadClimber item1, TreadClimber item2) {
                        return (item1.getmUniqueID().equals(item2.getmUniqueID()));
                    }
                }
        );
    }

    /**
     * Each incoming item is copied field by field into a new TreadClimber, so the list owns its
     * instances and the in-place edits made by makeUpdate never touch the caller's objects.
     * Between the batch calls, SortedList holds back its callbacks and merges them, dispatching
     * when endBatchedUpdates runs.
     */
    public void addAll(List<TreadClimber> items) {
        mTreadClimberList.beginBatchedUpdates();
        for (TreadClimber item : items) {
            TreadClimber newTreadClimber = new TreadClimber();
            newTreadClimber.setmSignalStrength(item.getmSignalStrength());
            newTreadClimber.setIsBusy(item.ismIsBusy());
            newTreadClimber.setmUniqueID(item.getmUniqueID());
            newTreadClimber.setmUserNumber(item.getmUserNumber());
            newTreadClimber.setmName(item.getmName());
            newTreadClimber.setmBluetoothDevice(item.getmBluetoothDevice());

            mTreadClimberList.add(newTreadClimber);
        }
        mTreadClimberList.endBatchedUpdates();
    }

    /**
     * The action depends on whether the machine is enabled and whether its unique ID is already
     * listed. Enabled and listed updates in place, enabled and new adds a copy, disabled and
     * listed removes it, and disabled and unlisted does nothing.
     */
    public void updateList(TreadClimber newTreadClimber) {
        if (newTreadClimber.isEnabled() && isItemInList(newTreadClimber)) {
            makeUpdate(newTreadClimber);
        } else if (newTreadClimber.isEnabled() && !isItemInList(newTreadClimber)) {
            addTreadClimberToList(newTreadClimber);
        } else if (!newTreadClimber.isEnabled() && isItemInList(newTreadClimber)) {
            removeTreadClimberFromList(newTreadClimber);
        }
    }

    /**
     * Stores a copy, as addAll does, and SortedList.add inserts it at the position its signal
     * strength sorts to.
     */
    private void addTreadClimberToList(TreadClimber newTreadClimber) {
        TreadClimber treadClimber = new TreadClimber();
        treadClimber.setmSignalStrength(newTreadClimber.getmSignalStrength());
        treadClimber.setIsBusy(newTreadClimber.ismIsBusy());
        treadClimber.setmUniqueID(newTreadClimber.getmUniqueID());
        treadClimber.setmUserNumber(newTreadClimber.getmUserNumber());
        treadClimber.setmName(newTreadClimber.getmName());
        treadClimber.setmBluetoothDevice(newTreadClimber.getmBluetoothDevice());

        mTreadClimberList.add(treadClimber);
    }

    /**
     * Matches on unique ID because list entries are copies made by addAll or
     * addTreadClimberToList, not the caller's objects.
     */
    private void removeTreadClimberFromList(TreadClimber newTreadClimber) {
        for (int i = 0; i < mTreadClimberList.size(); ++i) {
            if (mTreadClimberList.get(i).getmUniqueID().equals(newTreadClimber.getmUniqueID())) {
                mTreadClimberList.removeItemAt(i);
            }
        }
    }

    /**
     * Linear scan by unique ID that stops at the first match; an empty list yields false.
     */
    private boolean isItemInList(TreadClimber treadClimber) {
        boolean itemInList = false;
        for (int i = 0; i < mTreadClimberList.size(); ++i) {
            if (mTreadClimberList.get(i).getmUniqueID().equals(treadClimber.getmUniqueID())) {
                itemInList = true;
                break;
            }
        }

        return itemInList;
    }

    /**
     * Both helpers run and their results are stored before the test, so a busy-state change and a
     * signal change are copied in the same pass; a single || would skip the second helper whenever
     * the first returned true. The helpers act only on the entry whose ID matches. updateItemAt
     * then lets SortedList refresh that row and move it if its new signal sorts elsewhere. If
     * nothing changed, the loop ends without touching the list.
     */
    private void makeUpdate(TreadClimber newTreadClimber) {
        for (int position = 0; position < mTreadClimberList.size(); ++position) {
            TreadClimber oldTreadClimber = mTreadClimberList.get(position);
            boolean useStateChanged = updateTreadClimberWhenUseStateChange(oldTreadClimber, newTreadClimber);
            boolean signalChanged = updateTreadClimberWhenSignalChange(oldTreadClimber, newTreadClimber, position);

            if (signalChanged || useStateChanged) {
                mTreadClimberList.updateItemAt(position, oldTreadClimber);
                break;
            }
        }
    }

    /**
     * Copies only the signal, and only when treadClimberSignalChanged reports a change beyond the
     * dead band.
     */
    private boolean updateTreadClimberWhenSignalChange(TreadClimber oldTreadClimber, TreadClimber newTreadClimber, int position) {
        boolean signalChanged = false;
        if (treadClimberSignalChanged(oldTreadClimber, newTreadClimber)) {
            oldTreadClimber.setmSignalStrength(newTreadClimber.getmSignalStrength());
            signalChanged = true;
        }
        return signalChanged;
    }

    /**
     * Copies the busy flag onto the listed entry when the IDs match and the flag differs; for any
     * other entry it returns false, so makeUpdate keeps scanning.
     */
    private boolean updateTreadClimberWhenUseStateChange(TreadClimber oldTreadClimber, TreadClimber newTreadClimber) {
        boolean useStateChanged = false;
        if (newTreadClimber.getmUniqueID().equals(oldTreadClimber.getmUniqueID())) {
            if (oldTreadClimber.ismIsBusy() != newTreadClimber.ismIsBusy()) {
                oldTreadClimber.setIsBusy(newTreadClimber.ismIsBusy());
                useStateChanged = true;
            }
        }
        return useStateChanged;
    }

    // Only signal changes larger than RANGE_VALUE count as a change
    private boolean treadClimberSignalChanged(TreadClimber oldTreadClimber, TreadClimber newTreadClimber) {
        // With a stored 50, a new 66 or 34 counts as a change, while 65, 35 or anything between is
        // ignored because both bounds are strict.
        return newTreadClimber.getmUniqueID().equals(oldTreadClimber.getmUniqueID())
                && ((newTreadClimber.getmSignalStrength() > oldTreadClimber.getmSignalStrength() + RANGE_VALUE)
                || (newTreadClimber.getmSignalStrength() < oldTreadClimber.getmSignalStrength() - RANGE_VALUE));
    }

    /**
     * Besides the constructor, the only way to change the selection lock; passing false lets the
     * next click on an idle row through.
     */
    public static void setmIsTreadClimberSelected(boolean value) {
        mIsTreadClimberSelected = value;
    }


    /**
     * Static, so it reaches adapter state only through the static fields.
     */
    public static class TreadClimberRowViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout mTreadClimberContainer;
        public ImageView mImageViewSignal;
        public ImageView mImageViewTreadClimber;
        public TextView mTextViewTreadClimberTitle;
        public TextView mTextViewTreadClimberId;
        public TextView mTextViewTreadClimberState;
        /**
         * Set on bind, and again on click to the entry at the clicked position, which the click
         * helpers then read.
         */
        public TreadClimber mTreadClimber;

        public TreadClimberRowViewHolder(View view) {
            super(view);

            mTreadClimberContainer = (LinearLayout) view.findViewById(R.id.tread_climber_row_container);
            mImageViewSignal = (ImageView) view.findViewById(R.id.signal_image_view);
            mImageViewTreadClimber = (ImageView) view.findViewById(R.id.tread_climber_image_view);
            mTextViewTreadClimberTitle = (TextView) view.findViewById(R.id.tread_climber_title_text_view);
            mTextViewTreadClimberId = (TextView) view.findViewById(R.id.tread_climber_id_text_view);
            mTextViewTreadClimberState = (TextView) view.findViewById(R.id.tread_climber_state_text_view);

            setOnClickListener(view);
        }

        public void setOnClickListener(View view) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getLayoutPosition returns -1, RecyclerView.NO_POSITION, when the holder has
                    // no laid-out position, and the first check rejects that.
                    final int position = getLayoutPosition();

                    // Busy rows and any click after the first accepted one are ignored. The flag
                    // is set before the work below, so later taps are turned away at once.
                    if (position > -1 && !mTreadClimberList.get(position).ismIsBusy() && !mIsTreadClimberSelected) {
                        mIsTreadClimberSelected = true;
                        mTreadClimberContainer.setBackgroundColor(view.getContext().getResources()
                                .getColor(R.color.tread_climber_list_selected_color));
                        executeTreadClimberListClickEvent(view, position);
                    }
                }
            });
        }

        /**
         * Re-reads the entry by position; the busy test repeats the listener's. The skip view is
         * disabled, the default saved, the toast shown and the broadcast sent, in that order. A
         * database failure in updateDefualtTreadClimber is only printed, so the toast and
         * broadcast still happen.
         */
        private void executeTreadClimberListClickEvent(View view, int position) {
            mTreadClimber = mTreadClimberList.get(position);

            if (!mTreadClimber.ismIsBusy()) {
                mTxtViewSkip.setEnabled(false);
                updateDefualtTreadClimber();
                showConnectingDeviceToast(view);
                sendConnectToTreadClimberBroadcast(view);
            }
        }

        /**
         * Keeps the chosen machine in the table's first row. If a row exists, its fields are
         * overwritten and saved; otherwise the chosen list entry itself is inserted. Either way
         * mCurrentSelectedTreadClimber ends up pointing at the object that was written.
         */
        private void updateDefualtTreadClimber() {
            try {
                TreadClimber currentDefaultTreadClimber = mTreadClimberDao.queryBuilder().queryForFirst();
                if (currentDefaultTreadClimber != null) {
                    updateCurrentDefaultTreadClimber(currentDefaultTreadClimber, mTreadClimber);
                } else {
                    mTreadClimberDao.create(mTreadClimber);
                    mCurrentSelectedTreadClimber = new TreadClimber();
                    mCurrentSelectedTreadClimber = mTreadClimber;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies every field of the chosen machine onto the object read from the database and
         * writes it back with update, rather than creating another row.
         * mCurrentSelectedTreadClimber is assigned before update runs, so it is already set even
         * if update throws.
         */
        private void updateCurrentDefaultTreadClimber(TreadClimber currentDefaultTreadClimber,
                                                      TreadClimber newDefaultTreadClimber) throws SQLException {

            currentDefaultTreadClimber.setmBluetoothDevice(newDefaultTreadClimber.getmBluetoothDevice());
            currentDefaultTreadClimber.setIsBusy(newDefaultTreadClimber.ismIsBusy());
            currentDefaultTreadClimber.setmSignalStrength(newDefaultTreadClimber.getmSignalStrength());
            currentDefaultTreadClimber.setmName(newDefaultTreadClimber.getmName());
            currentDefaultTreadClimber.setmUniqueID(newDefaultTreadClimber.getmUniqueID());
            currentDefaultTreadClimber.setmUserNumber(newDefaultTreadClimber.getmUserNumber());

            mCurrentSelectedTreadClimber = new TreadClimber();
            mCurrentSelectedTreadClimber = currentDefaultTreadClimber;
            mTreadClimberDao.update(currentDefaultTreadClimber);
        }

        /**
         * Makes the shared toast view visible and fades it in over 2000 ms; static because it uses
         * only the static toast view.
         */
        private static void showConnectingDeviceToast(View view) {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.abc_fade_in);
            fadeInAnimation.setDuration(2000);

            mToastLayout.setVisibility(View.VISIBLE);
            mToastLayout.startAnimation(fadeInAnimation);
        }

        /**
         * Sends the chosen machine as a parcelable with a flag marking the request as coming from
         * this list. LocalBroadcastManager keeps the broadcast inside the app, and the application
         * context is used to obtain its instance.
         */
        private void sendConnectToTreadClimberBroadcast(View view) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            bundle.putParcelable(TreadClimber.TREAD_CLIMBER, mTreadClimber);
            bundle.putBoolean(TreadClimber.CONNECTION_FROM_TREAD_CLIMBER_LIST, true);

            intent.setAction(Constants.CONNECT_TO_TREAD_CLIMBER);
            intent.putExtras(bundle);

            LocalBroadcastManager.getInstance(view.getContext().getApplicationContext())
                    .sendBroadcast(intent);
        }
    }
}
