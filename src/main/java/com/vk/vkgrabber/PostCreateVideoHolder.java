/*
 * Caches the title text and remove button of one video attachment row. The button's listener is
 * the adapter, which reads the video id that binding stores in the button's tag.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class PostCreateVideoHolder extends RecyclerView.ViewHolder {

    private PostCreateVideoAdapter adapter;

    TextView titleView;
    ImageView removeButton;

    PostCreateVideoHolder(PostCreateVideoAdapter adapter, View itemView) {
        super(itemView);

        this.adapter = adapter;
        titleView = (TextView) itemView.findViewById(R.id.tv_galleryVKVideoTitle);
        removeButton = (ImageView) itemView.findViewById(R.id.iv_galleryVKVideoRemove);

        removeButton.setOnClickListener(adapter);
    }
}
