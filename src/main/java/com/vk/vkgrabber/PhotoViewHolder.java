/*
 * Holds the image of one photo row and routes its clicks to the adapter, which finds the photo
 * through the id tag set while binding.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

final class PhotoViewHolder extends RecyclerView.ViewHolder {
    private PhotoAttachmentsAdapter adapter;
    ImageView image;

    PhotoViewHolder(PhotoAttachmentsAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        this.image = (ImageView) view.findViewById(R.id.iv_attachPhoto);
        this.image.setOnClickListener(this.adapter);
    }
}
