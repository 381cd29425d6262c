/*
 * Supplies rows to a RecyclerView listing awards, each with an icon, a title made of the type name
 * plus an optional formatted value, and a formatted date. The adapter works on its own copy of the
 * list, taken in the constructor and again in setmAwardsList, which also triggers a full rebind.
 * The unit setting and a date formatter built once from a string resource pattern are shared by
 * every bind. Row views are looked up once per inflated row in the view holder and reused as rows
 * are recycled.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.achievements;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.fragment.awards.detail.AwardTypeEnum;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.Util;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AchievementsAwardsAdapter extends RecyclerView.Adapter<AchievementsAwardsAdapter.AchievementsAwardsViewHolder> {

    private ArrayList<Award> mAwardsList;

    private int mUnit;
    private Context mContext;
    private DateTimeFormatter mDateFormatter;

    public AchievementsAwardsAdapter(Context context, ArrayList<Award> awardsList, int units) {
        mContext = context;
        mUnit = units;
        // ArrayList's copy constructor copies the element references, so later adds or removes on
        // the caller's list do not change what this adapter shows.
        mAwardsList = new ArrayList<>(awardsList);
        // The pattern comes from a string resource and the formatter is built once, then reused
        // for every row's date.
        mDateFormatter = DateTimeFormat.forPattern(mContext.getString(R.string.award_type_date_format));
    }

    @Override
    public AchievementsAwardsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_award_type_item, parent, false);

        AchievementsAwardsViewHolder viewHolder = new AchievementsAwardsViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AchievementsAwardsViewHolder holder, int position) {
        Award award = mAwardsList.get(position);
        buildAvailableAwardRow(holder, award);
    }

    private void buildAvailableAwardRow(AchievementsAwardsViewHolder holder, Award award) {
        // Background, icon and text colours are set on every bind, since a recycled holder may
        // carry another row's state.
        holder.mRelativeLayoutContainer.setBackgroundColor(mContext.getResources().getColor(R.color.achievements_card_background_color));

        // Both calorie award types share one fixed white calorie drawable instead of their type's
        // medium image.
        if(award.getmAwardType().getmName().equals(AwardTypeEnum.MOST_CALORIES.toString()) ||
                award.getmAwardType().getmName().equals(AwardTypeEnum.HIGHEST_AVG_CALORIE.toString())) {
            holder.mImgViewAwardIcon.
                    setImageDrawable(ResourcesCompat.getDrawable(
                            mContext.getResources(),
                            R.drawable.ic_award_calories_white,
                            null));
        } else {
            holder.mImgViewAwardIcon.
                    setImageDrawable(ResourcesCompat.getDrawable(
                            mContext.getResources(),
                            award.getmAwardType().getmMediumImage(),
                            null));
        }

        setAwardTitle(holder, award);
        holder.mTxtViewAwardDate.setText(award.getmDate().toString(mDateFormatter));
        holder.mTxtViewAwardDate.setTextColor(mContext.getResources().getColor(R.color.white));
    }

    /**
     * Builds "name" + COLON + value. Distance and average-speed values are converted to the
     * current unit first, and the four fastest-time types show the name alone. Any other type
     * appends its stored value as is, e.g. a value "12" gives name, COLON, "12".
     */
    private void setAwardTitle(AchievementsAwardsViewHolder holder, Award award) {
        StringBuilder stringBuilder = new StringBuilder();

        if(award.getmAwardType().getmName().equals(AwardTypeEnum.LONGEST_DISTANCE.toString()) ||
                award.getmAwardType().getmName().equals(AwardTypeEnum.MOST_DISTANCE.toString())) {
            stringBuilder.append(award.getmAwardType().getmName()).
                    append(Constants.COLON).
                    append(Util.convertAwardDistanceValueToCurrentUnit(mContext, mUnit, award.getmValue()));
        } else if(award.getmAwardType().getmName().equals(AwardTypeEnum.HIGHEST_AVG_SPEED.toString())) {
            stringBuilder.append(award.getmAwardType().getmName()).
                    append(Constants.COLON).
                    append(Util.convertAwardSpeedValueToCurrentUnit(mContext, mUnit, award.getmValue()));
        } else {
            if(award.getmAwardType().getmName().equals(AwardTypeEnum.FASTEST_ONE_MILE.toString()) ||
                    award.getmAwardType().getmName().equals(AwardTypeEnum.FASTEST_THREE_MILE.toString()) ||
                    award.getmAwardType().getmName().equals(AwardTypeEnum.FASTEST_ONE_KILOMETER.toString()) ||
                    award.getmAwardType().getmName().equals(AwardTypeEnum.FASTEST_THREE_KILOMETERS.toString())) {
                stringBuilder.append(award.getmAwardType().getmName());
            } else {
                stringBuilder.append(award.getmAwardType().getmName()).
                        append(Constants.COLON).
                        append(award.getmValue());
            }
        }

        // TextView.setText takes a CharSequence, which a StringBuilder is, so no toString is
        // needed.
        holder.mTxtViewAwardTitle.setText(stringBuilder);
        holder.mTxtViewAwardTitle.setTextColor(mContext.getResources().getColor(R.color.white));
    }

    @Override
    public int getItemCount() {
        return mAwardsList.size();
    }

    /**
     * Holds the four child views found once when the row is inflated, so binding does not repeat
     * findViewById.
     */
    public static class AchievementsAwardsViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mRelativeLayoutContainer;
        public ImageView mImgViewAwardIcon;
        public TextView mTxtViewAwardTitle;
        public TextView mTxtViewAwardDate;

        public AchievementsAwardsViewHolder(View itemView) {
            super(itemView);

            mRelativeLayoutContainer = (RelativeLayout) itemView.findViewById(R.id.award_type_row_container);
            mImgViewAwardIcon = (ImageView) itemView.findViewById(R.id.image_view_award_type_icon);
            mTxtViewAwardTitle = (TextView) itemView.findViewById(R.id.text_view_award_type_title);
            mTxtViewAwardDate = (TextView) itemView.findViewById(R.id.text_view_award_type_value);
        }
    }

    /**
     * Replaces the list with a fresh copy and calls notifyDataSetChanged, which rebinds every
     * visible row; callers must use this rather than mutate their own list.
     */
    public void setmAwardsList(ArrayList<Award> awardsList) {
        mAwardsList = new ArrayList<>(awardsList);
        notifyDataSetChanged();
    }
}
