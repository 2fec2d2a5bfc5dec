/*
 * Shows a list of video entries as RecyclerView rows, one inflated row per entry, each displaying
 * only the title stored in the entry's map under VKGalleryVideo.titleKey.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public final class SchedulerTaskVideoAdapter extends RecyclerView.Adapter
{
	private SchedulerTask task;
	/**
	 * Each element is a HashMap read by position, and the list's size is the row count.
	 */
	private ArrayList videos;

	public SchedulerTaskVideoAdapter(SchedulerTask task, ArrayList videos)
	{
		super();

		this.task = task;
		this.videos = videos;
	}

	@Override
	public final int getItemCount()
	{
		return videos.size();
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.scheduler_task_attach_video_row, parent, false);
		return new SchedulerTaskVideoViewHolder(this, v);
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		SchedulerTaskVideoViewHolder vh = (SchedulerTaskVideoViewHolder)holder;

		// The element is cast to HashMap and its title value to CharSequence, so a non-map element
		// or a non-text title throws ClassCastException here.
		vh.title.setText((CharSequence)((HashMap)videos.get(position)).get(VKGalleryVideo.titleKey));
	}
}
