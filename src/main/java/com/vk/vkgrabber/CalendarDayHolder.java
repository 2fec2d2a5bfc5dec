/*
 * Holds the views of one day row in the publishing calendar list, looking them up once when the
 * holder is created so binding can reuse them. Clicks on the day layout go to the owning adapter,
 * which reads the row position from that layout's tag.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class CalendarDayHolder extends RecyclerView.ViewHolder {

    private PublishCalendarAdapter adapter;

    LinearLayout dayLayout;
    TextView dayText;
    TextView postCountText;
    TextView monthText;
    ImageView markText;

    CalendarDayHolder(PublishCalendarAdapter adapter, View itemView) {
        super(itemView);

        this.adapter = adapter;
        dayLayout= (LinearLayout) itemView.findViewById(R.id.ll_calendarDay);
        monthText = (TextView) itemView.findViewById(R.id.tv_calendarMonth);
        dayText = (TextView) itemView.findViewById(R.id.tv_calendarDay);
        postCountText = (TextView) itemView.findViewById(R.id.tv_calendarPostCount);
        markText = (ImageView) itemView.findViewById(R.id.iv_calendarMark);

        dayLayout.setOnClickListener(adapter);
    }
}
