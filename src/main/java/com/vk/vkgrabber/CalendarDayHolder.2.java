package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row holder for one calendar day. It caches the day's views once, so binding only sets text.
 * Clicks on the day layout go to the adapter that created it.
 */
final class CalendarDayHolder extends RecyclerView.ViewHolder {
    private PublishCalendarAdapter listener;
    LinearLayout dayLayout;
    TextView monthText;
    TextView dayText;
    TextView postCountText;
    TextView markText;

    CalendarDayHolder(PublishCalendarAdapter listener, View itemView) {
        super(itemView);

        this.listener = listener;

        dayLayout = (LinearLayout) itemView.findViewById(R.id.ll_calendarDay);
        monthText = (TextView) itemView.findViewById(R.id.tv_calendarMont);
        dayText = (TextView) itemView.findViewById(R.id.tv_calendarDay);
        postCountText = (TextView) itemView.findViewById(R.id.tv_calendarDayCountPosts);
        markText = (TextView) itemView.findViewById(R.id.tv_calendarDayMark);

        // Only the day layout gets the click listener, so taps on the child text views reach the
        // adapter through this layout.
        dayLayout.setOnClickListener(listener);
    }
}
