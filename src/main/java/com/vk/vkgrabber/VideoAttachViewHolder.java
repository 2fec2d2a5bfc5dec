/*
 * Holds the views of one video attachment row for VideoAttachAdapter2.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class VideoAttachViewHolder extends RecyclerView.ViewHolder {

	private VideoAttachAdapter2 adapter;

	FrameLayout frame;
	ImageView thumbnail;
	TextView title, duration;

	VideoAttachViewHolder(VideoAttachAdapter2 adapter, View view) {

		super(view);
		this.adapter = adapter;

		frame = (FrameLayout) view.findViewById(R.id.fl_attachVideo);
		thumbnail = (ImageView) view.findViewById(R.id.iv_attachVideo);
		title = (TextView) view.findViewById(R.id.tv_attachVideoTitle);
		duration = (TextView) view.findViewById(R.id.tv_attachVideoDuration);

		// устанавливаем слушатель нажатия
		frame.setOnClickListener(this.adapter);
	}
}
