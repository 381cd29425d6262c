/*
 * Binds a mixed list to award rows. An Award entry becomes an earned row with a full-opacity icon,
 * a title and a value line; any other entry is treated as an AwardType and shown as a faded icon
 * with an alternative title. The constructor copies the list and reads the unit setting and the
 * date pattern once. onBindViewHolder picks the row builder for each position, and setAwardValue
 * formats the value line from the award type's name.
 */
package com.talrenix.treadclimber.android.controller.fragment.awards.types;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.fragment.awards.detail.AwardTypeEnum;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.model.AwardType;
import com.talrenix.treadclimber.android.util.Util;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AwardTypesAdapter extends RecyclerView.Adapter<AwardTypesAdapter.AwardTypesViewHolder> {

    /*-----------------------------------------------------------------------------------
    *   Constants & Enumerations
    * -----------------------------------------------------------------------------------*/
    private static final float ALPHA = 0.3f;

    /*-----------------------------------------------------------------------------------
    *   Private & Protected Properties
    * -----------------------------------------------------------------------------------*/
    private ArrayList<Object> mAwardsList;
    private Context mContext;
    private SharedPreferences mSettings;

    private int mUnit;
    private DateTimeFormatter mDateFormatter;

    /*-----------------------------------------------------------------------------------
    *   Constructors
    * -----------------------------------------------------------------------------------*/
    public AwardTypesAdapter(Context context, ArrayList<Object> data){
        mContext = context;

        mSettings = mContext.getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        // Same preference file and key as the activity, read separately here, so the unit stays
        // fixed for the adapter's lifetime; 0 is used when unset.
        mUnit = mSettings.getInt("UNITS_SETTINGS", 0);

        // Because the list is copied, later changes to the caller's list do not reach the adapter,
        // and getItemCount counts only this copy.
        mAwardsList = new ArrayList<>(data);
        // The pattern comes from a string resource, so every value line formats its date the same
        // way.
        mDateFormatter = DateTimeFormat.forPattern(mContext.getString(R.string.award_type_date_format));
    }

    /*-----------------------------------------------------------------------------------
    *   Public Methods
    * -----------------------------------------------------------------------------------*/
    @Override
    public AwardTypesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_award_type_item, parent, false);

        AwardTypesViewHolder viewHolder = new AwardTypesViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AwardTypesViewHolder holder, int position) {

        // The type check decides the row style. Anything that is not an Award is cast to
        // AwardType, so an entry of any third type would throw ClassCastException here.
        if(mAwardsList.get(position) instanceof Award){

            buildAvailableAwardRow(holder, (Award)mAwardsList.get(position));
        }else{

            buildUnavailableAwardRow(holder, (AwardType)mAwardsList.get(position));
        }

    }

    /*-----------------------------------------------------------------------------------
    *   Private Methods
    * -----------------------------------------------------------------------------------*/
    private void buildAvailableAwardRow(AwardTypesViewHolder holder, Award award){

        // Rows are recycled, so this builder restores full opacity and sets again every visibility
        // that buildUnavailableAwardRow may have changed on a reused holder.
        holder.mImgViewAwardIcon.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), award.getmAwardType().getmMediumImage(), null));
        holder.mImgViewAwardIcon.setAlpha(1f);

        holder.mTxtViewAwardTitle.setText(award.getmAwardType().getmName());
        setAwardValue(holder, award);


        holder.mTxtViewAwardTitle.setVisibility(View.VISIBLE);
        holder.mTxtViewAwardAlternativeTitle.setVisibility(View.GONE);
    }

    private void setAwardValue(AwardTypesViewHolder holder, Award award){

        // Each branch compares the award type's name to an enum constant's toString, and a name
        // that matches none falls to the last branch. Distance awards show the distance converted
        // to the current unit, then " - " and the date.
        if(award.getmAwardType().getmName().equals(AwardTypeEnum.LONGEST_DISTANCE.toString()) ||
                award.getmAwardType().getmName().equals(AwardTypeEnum.MOST_DISTANCE.toString())) {

            holder.mTxtViewAwardValue.setText(Util.convertAwardDistanceValueToCurrentUnit(mContext, mUnit, award.getmValue()) + " - " + award.getmDate().toString(mDateFormatter));
        }else if((award.getmAwardType().getmName().equals(AwardTypeEnum.HIGHEST_AVG_SPEED.toString()))){

            // The highest average speed award is converted with the speed helper instead of the
            // distance one, using the same mUnit.
            holder.mTxtViewAwardValue.setText(Util.convertAwardSpeedValueToCurrentUnit(mContext, mUnit, award.getmValue()) + " - " + award.getmDate().toString(mDateFormatter));
        }else if(award.getmAwardType().getmName().equals(AwardTypeEnum.FASTEST_ONE_MILE.toString()) ||
                award.getmAwardType().getmName().equals(AwardTypeEnum.FASTEST_THREE_MILE.toString()) ||
                award.getmAwardType().getmName().equals(AwardTypeEnum.FASTEST_ONE_KILOMETER.toString()) ||
                award.getmAwardType().getmName().equals(AwardTypeEnum.FASTEST_THREE_KILOMETERS.toString())) {

            // Fastest-time awards, and the day-streak awards in the next branch, show only the
            // formatted date with no value.
            holder.mTxtViewAwardValue.setText(award.getmDate().toString(mDateFormatter));
        }else if(award.getmAwardType().getmName().equals(AwardTypeEnum.THREE_DAYS_IN_A_ROW.toString()) ||
                award.getmAwardType().getmName().equals(AwardTypeEnum.FIVE_DAYS_IN_A_ROW.toString())){

            holder.mTxtViewAwardValue.setText(award.getmDate().toString(mDateFormatter));
        }else{

            // The fallback prints the raw stored value, then " - " and the date; for example, a
            // value of 12 gives "12 - " followed by the formatted date.
            holder.mTxtViewAwardValue.setText(award.getmValue() + " - " + award.getmDate().toString(mDateFormatter));
        }

        // Needed because an unavailable row hides this view, and the holder may be reused for an
        // earned award.
        holder.mTxtViewAwardValue.setVisibility(View.VISIBLE);
    }


    /**
     * Builds a faded row for an award type with no earned Award: the icon uses ALPHA, the name
     * goes in the alternative title, and both the main title and the value line are hidden.
     */
    private void buildUnavailableAwardRow(AwardTypesViewHolder holder, AwardType awardType){

        holder.mImgViewAwardIcon.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), awardType.getmMediumImage(), null));
        holder.mImgViewAwardIcon.setAlpha(ALPHA);

        holder.mTxtViewAwardAlternativeTitle.setText(awardType.getmName());

        holder.mTxtViewAwardAlternativeTitle.setVisibility(View.VISIBLE);
        holder.mTxtViewAwardTitle.setVisibility(View.GONE);
        holder.mTxtViewAwardValue.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {

        // Counts the copied list, so the number of rows matches the data passed to the
        // constructor.
        return mAwardsList.size();
    }

    /*-----------------------------------------------------------------------------------
    *   Inner Classes
    * -----------------------------------------------------------------------------------*/
    public static class AwardTypesViewHolder extends RecyclerView.ViewHolder{

        public ImageView mImgViewAwardIcon;
        public TextView mTxtViewAwardTitle;
        public TextView mTxtViewAwardAlternativeTitle;
        public TextView mTxtViewAwardValue;

        /**
         * Looks up the four row views once per inflated layout, so binding only has to set their
         * content.
         */
        public AwardTypesViewHolder(View view){

            super(view);

            mImgViewAwardIcon = (ImageView)view.findViewById(R.id.image_view_award_type_icon);
            mTxtViewAwardTitle = (TextView)view.findViewById(R.id.text_view_award_type_title);
            mTxtViewAwardAlternativeTitle = (TextView)view.findViewById(R.id.text_view_award_type_alternative_title);
            mTxtViewAwardValue = (TextView)view.findViewById(R.id.text_view_award_type_value);
        }
    }
}
