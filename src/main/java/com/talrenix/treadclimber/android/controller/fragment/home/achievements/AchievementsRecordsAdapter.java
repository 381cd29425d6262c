/*
 * Binds a fixed-order list of personal records to rows that each show a two-part title and a
 * value. The list mixes types: position 0 must hold an Award or null and positions 1 to 4 an
 * Integer or null, because onBindViewHolder casts each item by its position. Titles come from a
 * string array chosen by unit, and each entry is split on Constants.EMPTY_SPACE into words that
 * are regrouped across the two title views. A null record is shown as a placeholder text, a zero
 * duration or "0" instead of being skipped.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.achievements;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.Util;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AchievementsRecordsAdapter extends RecyclerView.Adapter<AchievementsRecordsAdapter.AchievementsRecordsViewHolder>
{
    /**
     * Row indices; both the titles array and the awards list must hold the matching record at each
     * index.
     */
    private static final int FASTEST_MILE_POSITION = 0, LONGEST_WORKOUT_POSITION = 1, MOST_MILES_POSITION = 2, MOST_CALORIES_PER_WORKOUT_POSITION = 3, MOST_CALORIES_PER_WEEK_POSITION = 4;

    /**
     * Holds Object because one Award sits alongside Integer values; the constructor copies the
     * list, while setmAwardsList keeps the given reference.
     */
    private ArrayList<Object> mAwardsList;
    private DateTimeFormatter mDateFormatter;
    private String[] mTitles;
    private Context mContext;
    /**
     * 0 selects the US-unit titles and miles; any other value selects metric titles and
     * kilometres.
     */
    private int mUnit;

    public AchievementsRecordsAdapter(Context context, ArrayList<Object> awardsList, int unit)
    {
        mContext = context;
        mAwardsList = new ArrayList<>(awardsList);
        mUnit = unit;
        // The pattern comes from resources and is used only for the fastest-mile date.
        mDateFormatter = DateTimeFormat.forPattern(mContext.getString(R.string.home_card_fastest_mile_record_date_format));
        getTableTitles();
    }

    private void getTableTitles()
    {
        if (mUnit == 0)
            mTitles = mContext.getResources().getStringArray(R.array.achievements_records_titles_us_units);
        else
            mTitles = mContext.getResources().getStringArray(R.array.achievements_records_titles_metric_units);
    }


    @Override
    public AchievementsRecordsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_achievements_records, parent, false);
        AchievementsRecordsViewHolder viewHolder = new AchievementsRecordsViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AchievementsRecordsViewHolder holder, int position)
    {
        String[] titleArray;
        // Each title entry needs enough words for its row: entry 0 at least three, entry 1 at
        // least two, entries 2 to 4 at least four; extra words are dropped. Example: an entry "A B
        // C D" in the most-miles row gives first title "A B" and second "C D".
        switch (position)
        {
            case FASTEST_MILE_POSITION:
                titleArray = mTitles[0].split(Constants.EMPTY_SPACE);
                // The fastest-mile row shows the award's date, formatted with mDateFormatter,
                // rather than a time.
                buildDateRow(holder, (Award) mAwardsList.get(position), titleArray[0], titleArray[1], titleArray[2]);
                break;
            case LONGEST_WORKOUT_POSITION:
                titleArray = mTitles[1].split(Constants.EMPTY_SPACE);
                buildTimeRow(holder, (Integer) mAwardsList.get(position), titleArray[0], titleArray[1]);
                break;
            case MOST_MILES_POSITION:
                titleArray = mTitles[2].split(Constants.EMPTY_SPACE);
                // true marks the value as a distance so it is formatted for the current unit; the
                // two calorie rows pass false and print the raw integer.
                buildIntegerValueRow(holder, true, (Integer) mAwardsList.get(position),
                                     buildTwoWordsTitle(titleArray[0], titleArray[1]), buildTwoWordsTitle(titleArray[2], titleArray[3]));
                break;
            case MOST_CALORIES_PER_WORKOUT_POSITION:
                titleArray = mTitles[3].split(Constants.EMPTY_SPACE);
                buildIntegerValueRow(holder, false, (Integer) mAwardsList.get(position),
                                     buildTwoWordsTitle(titleArray[0], titleArray[1]), buildTwoWordsTitle(titleArray[2], titleArray[3]));
                break;
            case MOST_CALORIES_PER_WEEK_POSITION:
                titleArray = mTitles[4].split(Constants.EMPTY_SPACE);
                buildIntegerValueRow(holder, false, (Integer) mAwardsList.get(position),
                                     buildTwoWordsTitle(titleArray[0], titleArray[1]), buildTwoWordsTitle(titleArray[2], titleArray[3]));
                break;
        }
    }

    private void buildDateRow(AchievementsRecordsViewHolder holder, Award award, String firstTitle, String secondTitle, String thirdTitle)
    {
        setRecordTitle(holder, firstTitle, secondTitle, thirdTitle);
        if (award != null)
        {
            holder.mTxtViewValue.setText(award.getmDate().toString(mDateFormatter));
        }
        else
        {
            // A null award shows the placeholder string instead of a date.
            holder.mTxtViewValue.setText(mContext.getString(R.string.home_card_empty_fastest_award_value));
        }
    }

    private void buildTimeRow(AchievementsRecordsViewHolder holder, Integer timeValueInSeconds, String firstTitle, String secondTitle)
    {
        setRecordTitle(holder, firstTitle, secondTitle);
        if (timeValueInSeconds != null)
        {
            holder.mTxtViewValue.setText(Util.convertSecondsToDuration(timeValueInSeconds, true));
        }
        else
        {
            // A null time is rendered as a zero duration through the same formatter, so the row
            // keeps the duration format.
            holder.mTxtViewValue.setText(Util.convertSecondsToDuration(0L, true));
        }
    }

    private void buildIntegerValueRow(AchievementsRecordsViewHolder holder, boolean isDistanceValue, Integer recordValue, String firstTitle, String secondTitle)
    {
        setRecordTitle(holder, firstTitle, secondTitle);
        if (recordValue != null)
        {
            // Distances go through Util by unit; other values are printed with String.valueOf,
            // e.g. 450 becomes "450".
            String s = isDistanceValue ? getDistanceAccordingWithCurrentUnit(recordValue) : String.valueOf(recordValue);
            holder.mTxtViewValue.setText(s);
        }
        else
        {
            holder.mTxtViewValue.setText(String.valueOf(0));
        }
    }

    private String getDistanceAccordingWithCurrentUnit(Integer recordValue)
    {
        return (mUnit == 0) ? Util.getDistanceInMilesAsString(recordValue) : Util.getDistanceInKmAsString(recordValue);
    }

    private String buildTwoWordsTitle(String firstWord, String secondWord)
    {
        return (firstWord + Constants.EMPTY_SPACE + secondWord);
    }

    private void setRecordTitle(AchievementsRecordsViewHolder holder, String firstTitle, String secondTitle)
    {
        holder.mTxtViewTitleFirst.setText(firstTitle);
        holder.mTxtViewTitleSecond.setText(secondTitle);
    }

    /**
     * The first title word goes alone in the first view and the second and third words are joined
     * with the separator in the second view.
     */
    private void setRecordTitle(AchievementsRecordsViewHolder holder, String firstTitle, String secondTitle, String thirdTitle)
    {
        holder.mTxtViewTitleFirst.setText(firstTitle);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(secondTitle).append(Constants.EMPTY_SPACE).append(thirdTitle);
        holder.mTxtViewTitleSecond.setText(stringBuilder.toString());
    }

    @Override
    public int getItemCount()
    {
        // Every list element gets a row, so the count follows whatever list was last supplied.
        return mAwardsList.size();
    }

    public static class AchievementsRecordsViewHolder extends RecyclerView.ViewHolder
    {
        public TextView mTxtViewTitleFirst, mTxtViewTitleSecond, mTxtViewValue;

        public AchievementsRecordsViewHolder(View view)
        {
            super(view);
            mTxtViewTitleFirst = (TextView)view.findViewById(R.id.text_view_title_first);
            mTxtViewTitleSecond = (TextView)view.findViewById(R.id.text_view_title_second);
            mTxtViewValue = (TextView)view.findViewById(R.id.text_view_value);
        }
    }

    /**
     * Stores the given list without copying, unlike the constructor, then redraws every row; later
     * changes to that list show up on the next bind.
     */
    public void setmAwardsList(ArrayList<Object> mAwardsList)
    {
        this.mAwardsList = mAwardsList;
        notifyDataSetChanged();
    }
}
