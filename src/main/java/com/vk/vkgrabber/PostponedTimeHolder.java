package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * Holds a time cell of the publish dialog; a tap is handled by PostponedAdapter.
 */
public final class PostponedTimeHolder extends RecyclerView.ViewHolder {
    private PostponedAdapter adapter;
    TextView customTimeView;

    PostponedTimeHolder(PostponedAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        this.customTimeView = (TextView) view.findViewById(R.id.tv_dialogPostponedPublishCustomTime);
        this.customTimeView.setOnClickListener(adapter);
    }
}
