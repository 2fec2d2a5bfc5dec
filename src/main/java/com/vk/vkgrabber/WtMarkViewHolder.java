/*
 * Caches the four views of a watermark row and makes the adapter the click listener of the row's
 * item layout. Every tap then reaches WtMarkAdapter2.onClick with the position tag set during
 * binding.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class WtMarkViewHolder extends RecyclerView.ViewHolder
{
	private WtMarkAdapter2 adapter;
	LinearLayout item;
	ImageView photo;
	TextView name;
	TextView size;

	WtMarkViewHolder(WtMarkAdapter2 adapter, View v)
	{
		super(v);

		this.adapter = adapter;

		item = (LinearLayout)v.findViewById(R.id.ll_wtMarkItem);
		photo = (ImageView)v.findViewById(R.id.iv_wtMarkPhoto);
		name = (TextView)v.findViewById(R.id.tv_wtMarkName);
		size = (TextView)v.findViewById(R.id.tv_wtMarkSize);

		item.setOnClickListener(adapter);
	}
}
