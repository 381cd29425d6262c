/*
 * Supplies a RecyclerView with one row per coaching message, each row inflated from
 * row_coaching_message and showing the message text in its single TextView. When the list is empty
 * the adapter still reports one item and binds a placeholder string to it, so the view shows a
 * hint instead of nothing. getItemCount and onBindViewHolder must keep agreeing on that rule.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.achievements;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.model.CoachingMessage;

import java.util.ArrayList;

public class CoachingMessagesAdapter extends RecyclerView.Adapter<CoachingMessagesAdapter.CoachingMessagesAdapterViewHolder> {

    private ArrayList<CoachingMessage> mCoachingMessagesList;
    private Context mContext;

    public CoachingMessagesAdapter(Context context, ArrayList<CoachingMessage> coachingMessagesList) {
        mContext = context;
        // Copies the caller's list, so later changes to that list are not seen until
        // setmCoachingMessagesList is called.
        mCoachingMessagesList = new ArrayList<>(coachingMessagesList);
    }

    @Override
    public CoachingMessagesAdapterViewHolder onCreateViewHolder(ViewGroup parent,
                                                                int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_coaching_message, parent, false);
        final CoachingMessagesAdapterViewHolder viewHolder = new CoachingMessagesAdapterViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CoachingMessagesAdapterViewHolder holder,
                                 int position) {
        // On an empty list, position 0 is the extra row counted by getItemCount. Reading the list
        // here would throw, so the placeholder text is bound instead.
        if (mCoachingMessagesList.size() == 0) {
            holder.mTxtViewCoachingMsg.setText(mContext.getString(R.string.coaching_msg_placeholder));
        } else {
            holder.mTxtViewCoachingMsg.setText(mCoachingMessagesList.get(position).getmMessage());
        }
    }

    @Override
    public int getItemCount() {
        return mCoachingMessagesList.size() == 0 ? 1 : mCoachingMessagesList.size();
    }

    public void setmCoachingMessagesList(ArrayList<CoachingMessage> mCoachingMessagesList) {
        // Keeps the given list itself rather than a copy, then redraws every row because both the
        // count and the contents may have changed.
        this.mCoachingMessagesList = mCoachingMessagesList;
        notifyDataSetChanged();
    }

    public static class CoachingMessagesAdapterViewHolder extends RecyclerView.ViewHolder {

        public TextView mTxtViewCoachingMsg;

        public CoachingMessagesAdapterViewHolder(View itemView) {
            super(itemView);
            mTxtViewCoachingMsg = (TextView) itemView.findViewById(R.id.text_view_coaching_msg);
        }
    }
}
