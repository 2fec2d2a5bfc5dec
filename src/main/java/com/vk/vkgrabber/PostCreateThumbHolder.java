/*
 * Holds a thumbnail row whose whole view is a single ImageView, so the adapter can bind it through
 * imageView without any lookup.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

final class PostCreateThumbHolder extends RecyclerView.ViewHolder {

    private PostCreateThumbAdapter adapter;

    ImageView imageView;

    PostCreateThumbHolder(PostCreateThumbAdapter adapter, View itemView) {
        super(itemView);

        this.adapter = adapter;
        imageView = (ImageView) itemView;
    }
}
