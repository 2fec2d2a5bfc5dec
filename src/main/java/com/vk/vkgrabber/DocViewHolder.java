/*
 * Caches the frame, image and caption views of one document row. Only the frame gets the adapter
 * as its click listener, and the adapter tags that frame with the position it reads back in
 * onClick.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class DocViewHolder extends RecyclerView.ViewHolder {
    private DocAttachmentsAdapter adapter;
    FrameLayout frame;
    ImageView image;
    TextView title;

    DocViewHolder(DocAttachmentsAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        this.frame = (FrameLayout) view.findViewById(R.id.fl_attachDocPreviewPhoto);
        this.image = (ImageView) view.findViewById(R.id.iv_attachDocPreviewPhoto);
        this.title = (TextView) view.findViewById(R.id.tv_attachDocPreviewPhoto);
        this.frame.setOnClickListener(adapter);
    }
}
