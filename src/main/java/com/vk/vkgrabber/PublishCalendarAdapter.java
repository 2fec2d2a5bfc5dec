/*
 * Shows calendar days, each a HashMap holding month text, weekday, day number, month number, and
 * published and postponed post counts. Binding colors the day matching todayNum dark green and the
 * others capri, and shows the mark at full opacity only on selectedPosition while other days fade
 * to half. A click stores the tapped position as selected, rebinds every row so the old mark
 * clears, and asks the calendar to show posts for that month and day.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public final class PublishCalendarAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private PublishCalendar     calendar;
    private ArrayList           days;
    /**
     * -1 means nothing has been chosen yet; the first bind replaces it with todayNum, so that row
     * starts selected.
     */
    public int selectedPosition = -1;

    public PublishCalendarAdapter(PublishCalendar calendar, ArrayList days) {

        this.calendar = calendar;
        this.days = days;
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.publish_calendar_day_row, parent, false);
        return new CalendarDayHolder(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The returned value is compared with row positions below, and the matching row gets the
        // dark green background.
        int todayNum = android.support.a.a.a.parseSignatureDigit(759, 761);

        ((CalendarDayHolder) holder).monthText.setText((CharSequence) (((HashMap) days.get(position))
            .get(PublishCalendar.calendarMonthTextKey)));
        ((CalendarDayHolder) holder).dayText.setText((((HashMap) days.get(position)).get(PublishCalendar.calendarDayOfWeekKey) +
            " - " + ((HashMap) days.get(position)).get(PublishCalendar.calendarDayKey)));

        // The count shows published over postponed: the label followed by 2/5 for 2 published and
        // 5 postponed posts.
        String count = calendar.getResources().getString(R.string.tv_publishCalendarPosts) + " " +
            ((HashMap) days.get(position)).get(PublishCalendar.calendarCountPublishKey) + "/" +
            ((HashMap) days.get(position)).get(PublishCalendar.calendarCountPostponedKey);
        ((CalendarDayHolder) holder).postCountText.setText(count);

        if (selectedPosition == -1) selectedPosition = todayNum;
        if (position == todayNum) {
            int color = calendar.getResources().getColor(R.color.colorDarkGreen);
            ((CalendarDayHolder) holder).dayLayout.setBackgroundColor(color);
        } else {
            int color = calendar.getResources().getColor(R.color.colorCapri);
            ((CalendarDayHolder) holder).dayLayout.setBackgroundColor(color);
        }

        if (position == selectedPosition) {
            ((CalendarDayHolder) holder).markText.setVisibility(View.VISIBLE);
            ((CalendarDayHolder) holder).dayLayout.setAlpha(1f);
        } else {
            ((CalendarDayHolder) holder).markText.setVisibility(View.GONE);
            ((CalendarDayHolder) holder).dayLayout.setAlpha(0.5f);
        }

        ((CalendarDayHolder) holder).dayLayout.setTag(position);
    }

    @Override
    public void onClick(View v) {

        int position = (int) v.getTag();

        switch (v.getId()) {
            case R.id.ll_calendarDay:

                selectedPosition = position;
                // Every row is rebound, not just the tapped one, because the previously selected
                // row must also lose its mark and its full opacity.
                notifyDataSetChanged();

                String monthNum = (String) ((HashMap) days.get(position)).get(PublishCalendar.calendarMonthNumKey);
                String dayNum = (String) ((HashMap) days.get(position)).get(PublishCalendar.calendarDayKey);

                calendar.showPostsForDate(monthNum, dayNum);
        }
    }
}
