/*
 * Wraps a PostponedPostView row so the adapter can bind it through view without looking anything
 * up.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;

final class PostponedStackHolder extends RecyclerView.ViewHolder {

    private PostponedStackAdapter adapter;

    PostponedPostView view;

    PostponedStackHolder(PostponedStackAdapter adapter, PostponedPostView itemView) {
        super(itemView);

        this.adapter = adapter;
        view = itemView;
    }
}
