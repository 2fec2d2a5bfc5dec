/*
 * Holds the time text of one row in the postponed-publish dialog and forwards both taps and long
 * presses on it to PublishTimeAdapter, which serves as both listeners.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public final class PostponedTimeHolder2 extends RecyclerView.ViewHolder {
    private PublishTimeAdapter adapter;
    TextView timeView;

    PostponedTimeHolder2(PublishTimeAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        this.timeView = (TextView) view.findViewById(R.id.tv_dialogPostponedPublishSetTime);
        this.timeView.setOnClickListener(adapter);
        this.timeView.setOnLongClickListener(adapter);
    }
}
