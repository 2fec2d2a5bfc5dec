/*
 * Caches the title and remove button of one document attachment row. The button reports clicks to
 * the adapter, which identifies the document by the id that binding stores as the button's tag.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class PostCreateDocHolder extends RecyclerView.ViewHolder {

    private PostCreateDocAdapter adapter;

    TextView titleView;
    ImageView removeButton;

    PostCreateDocHolder(PostCreateDocAdapter adapter, View itemView) {
        super(itemView);

        this.adapter = adapter;
        titleView = (TextView) itemView.findViewById(R.id.tv_galleryVKDocTitle);
        removeButton = (ImageView) itemView.findViewById(R.id.iv_galleryVKDocRemove);

        removeButton.setOnClickListener(adapter);
    }
}
