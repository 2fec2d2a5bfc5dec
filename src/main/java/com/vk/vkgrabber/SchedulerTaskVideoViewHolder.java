/*
 * Holds the title TextView, found once in a video row, so binding only sets text instead of
 * searching the row's views each time.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public final class SchedulerTaskVideoViewHolder extends RecyclerView.ViewHolder
{
	private SchedulerTaskVideoAdapter adapter;
	TextView title;

	SchedulerTaskVideoViewHolder(SchedulerTaskVideoAdapter adapter, View v)
	{
		super(v);

		this.adapter = adapter;

		title = (TextView)v.findViewById(R.id.tv_schedulerTaskVideoTitle);
	}
}
