/*
 * Caches the four views of a texture row and makes the adapter the click listener of the row's
 * item layout. Each tap then reaches WtTextureAdapter.onClick, which uses the position tag set
 * during binding to pick the texture.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class WtTextureViewHolder extends RecyclerView.ViewHolder
{
	private WtTextureAdapter adapter;
	LinearLayout item;
	ImageView photo;
	TextView name;
	TextView size;

	WtTextureViewHolder(WtTextureAdapter adapter, View v)
	{
		super(v);

		this.adapter = adapter;

		item = (LinearLayout)v.findViewById(R.id.ll_wtTextureItem);
		photo = (ImageView)v.findViewById(R.id.iv_wtTexturePhoto);
		name = (TextView)v.findViewById(R.id.tv_wtTextureName);
		size = (TextView)v.findViewById(R.id.tv_wtTextureSize);

		item.setOnClickListener(adapter);
	}
}
