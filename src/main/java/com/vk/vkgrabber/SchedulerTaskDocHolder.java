/*
 * Keeps the title TextView of one attached-document row, found once by id. The adapter reference
 * is stored, but no listener is set.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public final class SchedulerTaskDocHolder extends RecyclerView.ViewHolder {
    private SchedulerTaskDocAdapter adapter;
    TextView titleText;

    SchedulerTaskDocHolder(SchedulerTaskDocAdapter docAdapter, View itemView) {
        super(itemView);

        adapter = docAdapter;

        titleText = (TextView) itemView.findViewById(R.id.tv_shedulerTskDocTitle);
    }
}
