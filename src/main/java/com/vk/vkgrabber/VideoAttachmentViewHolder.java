/*
 * Looks up the views of one video attachment row once, so the adapter can fill them on each bind.
 * Taps on the row's frame go to the adapter.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class VideoAttachmentViewHolder extends RecyclerView.ViewHolder {

    private VideoAttachmentAdapter adapter;

    FrameLayout frame;
    ImageView thumbnail;
    TextView title;
    TextView duration;

    VideoAttachmentViewHolder(VideoAttachmentAdapter adapter, View rootView) {
        super(rootView);
        this.adapter = adapter;
        this.frame = (FrameLayout) rootView.findViewById(R.id.fl_attachVideo);
        this.thumbnail = (ImageView) rootView.findViewById(R.id.iv_attachVideo);
        this.title = (TextView) rootView.findViewById(R.id.tv_attachVideoTitle);
        this.duration = (TextView) rootView.findViewById(R.id.tv_attachVideoDuration);
        // One listener instance serves all rows, and the frame's position tag tells them apart.
        this.frame.setOnClickListener(adapter);
    }

}
