/*
 * Shows one award list in a RecyclerView as a header row followed by item rows. Position 0 is
 * always the header, built from the first award, and every other position is an item row whose
 * layout depends on that first award's type. A type is recognised by comparing its name with the
 * AwardTypeEnum display strings. The value string is split or converted per type, with distance
 * and speed converted to the unit read from preferences when the adapter is built. setmAwardsList
 * must get a non-empty list before rows are bound, because several checks read element 0.
 */
package com.talrenix.treadclimber.android.controller.fragment.awards.detail;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.model.AwardType;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.Util;

import java.util.ArrayList;
import java.util.Collection;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AwardDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; the two
     * must stay distinct.
     */
    private static final int HEADER_ROW_VIEW_TYPE = 0;
    private static final int ITEM_ROW_VIEW_TYPE = 1;

    private Context mContext;
    private SharedPreferences mSettings;
    /**
     * Unit setting read once in the constructor (default 0) and passed to the Util distance and
     * speed converters, so a later change of setting only shows in a newly built adapter.
     */
    private int mUnit;

    /**
     * Rows in display order: index 0 feeds the header and decides the item layout of every other
     * row. setmAwardsList replaces this list rather than editing it.
     */
    private ArrayList<Award> mAwardsList;
    /**
     * Item rows use this formatter; the header date uses mDetailHeaderDateFormatter, each built
     * from its own string resource pattern.
     */
    private DateTimeFormatter mDateFormatter;
    private DateTimeFormatter mDetailHeaderDateFormatter;

    public AwardDetailAdapter(final Context context) {
        mContext = context;
        mSettings = mContext.getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        mUnit = mSettings.getInt("UNITS_SETTINGS", 0);

        mAwardsList = new ArrayList<>();
        mDateFormatter = DateTimeFormat.forPattern(mContext.getString(R.string.award_date_format));
        mDetailHeaderDateFormatter = DateTimeFormat
                .forPattern(mContext.getString(R.string.award_detail_header_date_format));

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Stays null for a view type other than the two known ones; getItemViewType only ever
        // returns those two.
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        switch (viewType) {
            case HEADER_ROW_VIEW_TYPE:

                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_award_detail_header, parent, false);

                viewHolder = new AwardDetailHeaderViewHolder(view);

                break;

            case ITEM_ROW_VIEW_TYPE:

                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_award_detail_item, parent, false);

                viewHolder = new AwardDetailItemViewHolder(view);

                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast depends on getItemViewType matching the holder built in onCreateViewHolder for
        // the same position.
        if (getItemViewType(position) == HEADER_ROW_VIEW_TYPE) {
            addHeaderRow((AwardDetailHeaderViewHolder) holder, mAwardsList.get(position));
        } else if (getItemViewType(position) == ITEM_ROW_VIEW_TYPE) {
            addItemRow((AwardDetailItemViewHolder) holder, mAwardsList.get(position));
        }
    }

    private void addHeaderRow(final AwardDetailHeaderViewHolder holder, final Award award) {

        AwardType awardType;
        awardType = award.getmAwardType();

        holder.mImgViewAwardIcon.setImageDrawable(ResourcesCompat.getDrawable(
                mContext.getResources(), awardType.getmBigImage(), null));
        holder.mTxtViewAwardDate.setText(award.getmDate().toString(mDetailHeaderDateFormatter));

        // The divider colour is a colour resource id carried by the award type, resolved through
        // the context's resources.
        holder.mLinearLayoutDivider.setBackgroundColor(mContext.getResources().getColor(awardType.getmColor()));

        setAwardDescription(holder, award);

        //If this is a calorie award type
        if (awardType.getmName().equals(AwardTypeEnum.MOST_CALORIES.toString()) ||
                awardType.getmName().equals(AwardTypeEnum.HIGHEST_AVG_CALORIE.toString())) {

            // Only the two calorie types get a value under the description.
            setCalorieValue(holder, award, awardType);

        } else {
            // Holders are recycled, so a value view made visible for a calorie award would
            // otherwise stay visible here.
            holder.mTxtViewAwardValue.setVisibility(View.GONE);
        }


    }

    /**
     * Sets the header text to the type description, then EMPTY_SPACE and a formatted value.
     * Calorie types keep only the first token of the value. Distance and speed values are
     * converted to the current unit. Streak and fastest-time types show the description alone.
     * BEST_WORKOUT and any other type append the raw value.
     */
    private void setAwardDescription(final AwardDetailHeaderViewHolder holder, final Award award) {

        if (award.getmAwardType().getmName().equals(AwardTypeEnum.MOST_CALORIES.toString()) ||
                award.getmAwardType().getmName().equals(AwardTypeEnum.HIGHEST_AVG_CALORIE.toString())) {

            //Only the first token of the value is shown
            String[] valueArray = award.getmValue().split(Constants.EMPTY_SPACE_SEPARATOR);
            // split always returns at least one element, even for an empty value, so index 0
            // exists here.
            holder.mTxtViewAwardDescription.setText(new StringBuilder()
                    .append(award.getmAwardType().getmDescription())
                    .append(Constants.EMPTY_SPACE)
                    .append(valueArray[0]));

        } else if (award.getmAwardType().getmName().equals(AwardTypeEnum.LONGEST_DISTANCE.toString()) ||
                award.getmAwardType().getmName().equals(AwardTypeEnum.MOST_DISTANCE.toString())) {

            holder.mTxtViewAwardDescription.setText(new StringBuilder()
                    .append(award.getmAwardType().getmDescription())
                    .append(Constants.EMPTY_SPACE)
                    .append(Util.convertAwardDistanceValueToCurrentUnit(mContext, mUnit, award.getmValue())));

        } else if (award.getmAwardType().getmName().equals(AwardTypeEnum.BEST_WORKOUT.toString())) {

            // Same output as the final else branch.
            holder.mTxtViewAwardDescription.setText(new StringBuilder()
                    .append(award.getmAwardType().getmDescription())
                    .append(Constants.EMPTY_SPACE)
                    .append(award.getmValue()));

        } else if (award.getmAwardType().getmName().equals(AwardTypeEnum.HIGHEST_AVG_SPEED.toString())) {

            holder.mTxtViewAwardDescription.setText(new StringBuilder()
                    .append(award.getmAwardType().getmDescription())
                    .append(Constants.EMPTY_SPACE)
                    .append(Util.convertAwardSpeedValueToCurrentUnit(mContext, mUnit, award.getmValue())));

        } else if (award.getmAwardType().getmName().equals(AwardTypeEnum.THREE_DAYS_IN_A_ROW.toString()) ||
                award.getmAwardType().getmName().equals(AwardTypeEnum.FIVE_DAYS_IN_A_ROW.toString())) {

            // Streak awards show no value; the description alone is the text.
            holder.mTxtViewAwardDescription.setText(award   .getmAwardType()
                    .getmDescription());

        } else if (award.getmAwardType().getmName().equals(AwardTypeEnum.FASTEST_ONE_MILE.toString()) ||
                award.getmAwardType().getmName().equals(AwardTypeEnum.FASTEST_THREE_MILE.toString())||
                award.getmAwardType().getmName().equals(AwardTypeEnum.FASTEST_ONE_KILOMETER.toString())||
                award.getmAwardType().getmName().equals(AwardTypeEnum.FASTEST_THREE_KILOMETERS.toString())) {

            // Fastest-time awards show no value in the description.
            holder.mTxtViewAwardDescription.setText(award   .getmAwardType()
                    .getmDescription());

        } else {

            holder.mTxtViewAwardDescription.setText(new StringBuilder()
                    .append(award.getmAwardType().getmDescription())
                    .append(Constants.EMPTY_SPACE)
                    .append(award.getmValue()));

        }
    }

    /**
     * addHeaderRow calls this only for the two calorie types. It splits the value on
     * EMPTY_SPACE_SEPARATOR. MOST_CALORIES shows the first token. HIGHEST_AVG_CALORIE joins the
     * first and third tokens and skips the second, so tokens A, B, C give "A" + EMPTY_SPACE + "C".
     * That type therefore needs at least three tokens.
     */
    private void setCalorieValue(final AwardDetailHeaderViewHolder holder, final Award award,
                                 final AwardType awardType) {
        String[] awardValues = award.getmValue().split(Constants.EMPTY_SPACE_SEPARATOR);
        String awardCalValue = awardValues[0];

        // Undoes the GONE set by addHeaderRow when this holder last showed a non-calorie award.
        holder.mTxtViewAwardValue.setVisibility(View.VISIBLE);

        //If this is an "Most Calorie" award
        if (awardType.getmName().equals(AwardTypeEnum.MOST_CALORIES.toString())) {

            holder.mTxtViewAwardValue.setText(awardCalValue);

        } else { //this is an "Highest AVG Calorie Burn"

            String awardAvgValue = awardValues[2];
            holder.mTxtViewAwardValue.setText(new StringBuilder()
                    .append(awardCalValue)
                    .append(Constants.EMPTY_SPACE)
                    .append(awardAvgValue));

        }
    }

    /**
     * Picks the row style from the type of the first award in the list, not from the bound award's
     * own type. A best-workout list shows each award's description, and a fastest-time list shows
     * only dates. Any other list shows a date and a formatted value.
     */
    private void addItemRow(final AwardDetailItemViewHolder holder, final Award award) {

        if(isBestWorkoutAward()) {
            setBestAwardItem(holder, award);
        }
        else if(isFastestMileOrKmAward()) {
            setFastestMileOrKMAwardItem(holder, award);
        }
        else {
            setRegularWorkoutItem(holder, award);
        }

    }

    /**
     * Both visibilities are set because a recycled holder may have come from the alternative
     * style, which hides the container.
     */
    private void setRegularWorkoutItem(final AwardDetailItemViewHolder holder, final Award award) {
        holder.mTxtViewAlternativeAwardItem.setVisibility(View.GONE);
        holder.mItemContainer.setVisibility(View.VISIBLE);

        holder.mTxtViewItemDate.setText(award.getmDate().toString(mDateFormatter));

        StringBuilder stringBuilder = new StringBuilder();
        // Split up front, but only the two calorie branches read its first token, which is
        // followed by a unit string resource.
        String[] awardValues = award.getmValue().split(Constants.EMPTY_SPACE_SEPARATOR);
        //If this is a calorie Award Type
        if (award.getmAwardType().getmName().equals(AwardTypeEnum.MOST_CALORIES.toString())) {
            //Setting value and burned calories string
            holder.mTxtViewItemValue.setText(
                    stringBuilder.append(awardValues[0])
                            .append(Constants.EMPTY_SPACE)
                            .append(mContext.getString(R.string.awards_calories_burned)));
        } else if (award.getmAwardType().getmName().equals(AwardTypeEnum.HIGHEST_AVG_CALORIE.toString())) {
            //Setting value and min calories string
            holder.mTxtViewItemValue.setText(
                    stringBuilder.append(awardValues[0])
                            .append(Constants.EMPTY_SPACE)
                            .append(mContext.getString(R.string.awards_calories_min)));
        } else if (award.getmAwardType().getmName().equals(AwardTypeEnum.THREE_DAYS_IN_A_ROW.toString())) {
            // Streak awards show a fixed string resource and ignore the stored value.
            holder.mTxtViewItemValue.setText(
                    mContext.getString(R.string.awards_three_days_in_row));
        } else if (award.getmAwardType().getmName().equals(AwardTypeEnum.FIVE_DAYS_IN_A_ROW.toString())) {
            holder.mTxtViewItemValue.setText(
                    mContext.getString(R.string.awards_five_days_in_row));
        } else if (award.getmAwardType().getmName().equals(AwardTypeEnum.LONGEST_DISTANCE.toString()) ||
                award.getmAwardType().getmName().equals(AwardTypeEnum.MOST_DISTANCE.toString())) {

            // Distance and speed go through the same Util converters as the header, using the unit
            // fixed at construction.
            holder.mTxtViewItemValue.setText(
                    Util.convertAwardDistanceValueToCurrentUnit(mContext, mUnit, award.getmValue()));

        } else if (award.getmAwardType().getmName().equals(
                AwardTypeEnum.HIGHEST_AVG_SPEED.toString())) {

            holder.mTxtViewItemValue.setText(
                    Util.convertAwardSpeedValueToCurrentUnit(mContext, mUnit, award.getmValue()));

        } else {
            //Setting the raw value
            holder.mTxtViewItemValue.setText(award.getmValue().toString());
        }
    }

    /**
     * Used for the awards appended to a best-workout list: hides the date and value container and
     * shows the award description with every ":" removed.
     */
    private void setBestAwardItem(  final AwardDetailItemViewHolder holder,
                                    final Award award) {
        holder.mItemContainer.setVisibility(View.GONE);

        holder.mTxtViewAlternativeAwardItem.setVisibility(View.VISIBLE);
        holder.mTxtViewAlternativeAwardItem.setText(
                award.getmAwardType().getmDescription().replace(":", ""));

        // Resets all-caps, because this view may have been set to all caps by
        // setFastestMileOrKMAwardItem on a recycled holder.
        holder.mTxtViewAlternativeAwardItem.setAllCaps(false);
    }

    private void setFastestMileOrKMAwardItem(   final AwardDetailItemViewHolder holder,
                                                final Award award) {
        holder.mItemContainer.setVisibility(View.GONE);

        holder.mTxtViewAlternativeAwardItem.setVisibility(View.VISIBLE);
        // Fastest-time rows show only the award date, in upper case.
        holder.mTxtViewAlternativeAwardItem.setText(
                award.getmDate().toString(mDateFormatter));

        holder.mTxtViewAlternativeAwardItem.setAllCaps(true);
    }

    @Override
    public int getItemViewType(final int position) {
        // A one-element list shows only the header; an empty list shows no rows and calls no bind
        // methods.
        return (position == 0) ? HEADER_ROW_VIEW_TYPE : ITEM_ROW_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        return mAwardsList.size();
    }

    /**
     * Copies the given list. When its first award is BEST_WORKOUT, it also appends the other
     * awards of that award's workout, with BEST_WORKOUT awards filtered out. For example, a first
     * award [best] whose workout holds [best, mostCal, longest] gives [best, mostCal, longest]. An
     * empty list fails at isBestWorkoutAward, which reads index 0.
     */
    public void setmAwardsList(final ArrayList<Award> awardsList) {
        // A new list, so the appends below do not add to the caller's list.
        mAwardsList = new ArrayList<>(awardsList);

        //If this is a best workout
        if(isBestWorkoutAward()) {
            //Add all other awards for this workout
            mAwardsList.addAll(removeAnyBestWorkoutAward(awardsList.get(0)
                    .getmWorkout()
                    .getmAwards()));
        }

        // Every row is rebound, because the header and every item's layout depend on element 0.
        notifyDataSetChanged();
    }

    /**
     * Reads element 0, so the list must be non-empty.
     */
    private boolean isBestWorkoutAward() {
        return mAwardsList.get(0).getmAwardType().getmName()
                .equals(AwardTypeEnum.BEST_WORKOUT.toString());
    }

    /**
     * True for any of the four fastest-time types, judged on element 0 only.
     */
    private boolean isFastestMileOrKmAward() {
        return mAwardsList.get(0).getmAwardType().getmName()
                .equals(AwardTypeEnum.FASTEST_ONE_MILE.toString()) ||
                mAwardsList.get(0).getmAwardType().getmName()
                        .equals(AwardTypeEnum.FASTEST_THREE_MILE.toString()) ||
                mAwardsList.get(0).getmAwardType().getmName()
                        .equals(AwardTypeEnum.FASTEST_ONE_KILOMETER.toString()) ||
                mAwardsList.get(0).getmAwardType().getmName()
                        .equals(AwardTypeEnum.FASTEST_THREE_KILOMETERS.toString());
    }

    /**
     * Returns a new list in the same order without BEST_WORKOUT awards; the input collection is
     * left as it was.
     */
    private ArrayList<Award> removeAnyBestWorkoutAward(final Collection<Award> awardsList) {
        ArrayList<Award> newAwardList = new ArrayList<>();
        for(Award award : awardsList) {
            if(!award.getmAwardType().getmName()
                    .equals(AwardTypeEnum.BEST_WORKOUT.toString())) {
                newAwardList.add(award);
            }
        }

        return newAwardList;
    }

    /**
     * Item row holder. mItemContainer holds the date and value views, and
     * mTxtViewAlternativeAwardItem takes its place for best-workout and fastest-time lists.
     */
    public static class AwardDetailItemViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout mItemContainer;
        public TextView mTxtViewItemDate, mTxtViewItemValue, mTxtViewAlternativeAwardItem;

        public AwardDetailItemViewHolder(View itemView) {
            super(itemView);

            mItemContainer = (LinearLayout) itemView.findViewById(R.id.item_container);
            mTxtViewItemDate = (TextView) itemView.findViewById(R.id.text_view_item_date);
            mTxtViewItemValue = (TextView) itemView.findViewById(R.id.text_view_item_value);
            mTxtViewAlternativeAwardItem = (TextView) itemView.findViewById(
                    R.id.text_view_alternative_award_item);
        }
    }

    /**
     * Header row holder with icon, divider, description, date and an optional value view.
     */
    public static class AwardDetailHeaderViewHolder extends RecyclerView.ViewHolder {

        public ImageView mImgViewAwardIcon;
        public LinearLayout mLinearLayoutDivider;
        public TextView mTxtViewAwardDescription, mTxtViewAwardDate, mTxtViewAwardValue;

        public AwardDetailHeaderViewHolder(final View itemView) {
            super(itemView);

            mImgViewAwardIcon = (ImageView) itemView.findViewById(R.id.text_view_header_award_icon);
            mLinearLayoutDivider = (LinearLayout) itemView.
                    findViewById(R.id.linear_layout_header_divider);
            mTxtViewAwardDescription = (TextView) itemView.
                    findViewById(R.id.text_view_header_award_description);
            mTxtViewAwardDate = (TextView) itemView.
                    findViewById(R.id.text_view_header_award_date);
            mTxtViewAwardValue = (TextView) itemView.
                    findViewById(R.id.text_view_header_award_detail_value);
        }
    }
}
