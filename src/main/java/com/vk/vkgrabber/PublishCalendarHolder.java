/*
 * Wraps a PostView2 as the item view and exposes it, so the adapter can call bind on it directly.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;

final class PublishCalendarHolder extends RecyclerView.ViewHolder {
    private PublishCalendarAdapter2 adapter;
    PostView2 postView;

    PublishCalendarHolder(PublishCalendarAdapter2 adapter, PostView2 itemView) {
        super(itemView);

        this.adapter = adapter;
        this.postView = itemView;
    }
}
