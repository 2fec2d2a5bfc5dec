/*
 * Holds the image view of one photo attachment row; the adapter binds it, and its clicks go
 * straight to the adapter's onClick.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

final class PhotoAttachHolder extends RecyclerView.ViewHolder {

    private PhotoAttachAdapter2 adapter;
    ImageView image;

    PhotoAttachHolder(PhotoAttachAdapter2 adapter, View view){
        super(view);
        this.adapter = adapter;
        image = (ImageView) view.findViewById(R.id.iv_attachPhoto);
        image.setOnClickListener(adapter);
    }
}
