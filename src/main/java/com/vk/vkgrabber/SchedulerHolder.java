/*
 * Caches every view of a scheduler row, each found once by id, so SchedulerAdapter can fill them
 * on each bind. Only the enable checkbox and the menu icon get a listener, and both use the
 * adapter. The adapter tells them apart by view id and finds the task through the tag it sets on
 * each during binding.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SchedulerHolder extends RecyclerView.ViewHolder {
    private SchedulerAdapter adapter;
    CheckBox checkBox;
    TextView titleText;
    TextView descText;
    /**
     * Made visible by the adapter only when at least one weekday flag is "1".
     */
    LinearLayout timeDayContainer;
    /**
     * Made visible only when the task's timeInterval is above zero.
     */
    LinearLayout intervalContainer;
    /**
     * The seven labels are recolored on every bind: the default colors, or orange for flagged
     * days.
     */
    TextView mondayText;
    TextView tuesdayText;
    TextView wednesdayText;
    TextView thursdayText;
    TextView fridayText;
    TextView saturdayText;
    TextView sundayText;
    TextView hourText;
    TextView minuteText;
    /**
     * The adapter keeps this text up to its first colon and rewrites the part after it.
     */
    TextView intervalText;
    TextView periodFromText;
    TextView periodToText;
    ImageView menuIcon;

    SchedulerHolder(SchedulerAdapter schedulerAdapter, View itemView) {
        super(itemView);

        adapter = schedulerAdapter;

        checkBox = (CheckBox) itemView.findViewById(R.id.cb_scheduler);
        titleText = (TextView) itemView.findViewById(R.id.tv_schedulerTitle);
        descText = (TextView) itemView.findViewById(R.id.tv_schedulerDesc);
        timeDayContainer = (LinearLayout) itemView.findViewById(R.id.ll_schedulerTimeDay);
        intervalContainer = (LinearLayout) itemView.findViewById(R.id.ll_schedulerTimeInterval);
        mondayText = (TextView) itemView.findViewById(R.id.tv_schedulerDayMon);
        tuesdayText = (TextView) itemView.findViewById(R.id.tv_schedulerDayTue);
        wednesdayText = (TextView) itemView.findViewById(R.id.tv_schedulerDayWeb);
        thursdayText = (TextView) itemView.findViewById(R.id.tv_schedulerDayThu);
        fridayText = (TextView) itemView.findViewById(R.id.tv_schedulerDayFri);
        saturdayText = (TextView) itemView.findViewById(R.id.tv_schedulerDaySat);
        sundayText = (TextView) itemView.findViewById(R.id.tv_schedulerDaySun);
        hourText = (TextView) itemView.findViewById(R.id.tv_schedulerTimeHour);
        minuteText = (TextView) itemView.findViewById(R.id.tv_schedulerTimeMinute);
        intervalText = (TextView) itemView.findViewById(R.id.tv_schedulerInterval);
        periodFromText = (TextView) itemView.findViewById(R.id.tv_schedulerIntervalPeriodFrom);
        periodToText = (TextView) itemView.findViewById(R.id.tv_schedulerIntervalPeriodTo);
        menuIcon = (ImageView) itemView.findViewById(R.id.iv_schedulerMenu);

        // Only the click listener is set here. The adapter reads the view id and tag to decide
        // what to do.
        checkBox.setOnClickListener(adapter);
        menuIcon.setOnClickListener(adapter);
    }
}
