/*
 * Wraps a PostView row so the adapter can reach it as card when binding.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;

final class ItemCardHolder extends RecyclerView.ViewHolder {

    private ItemCardAdapter adapter;

    PostView card;

    ItemCardHolder(ItemCardAdapter adapter, PostView itemView) {
        super(itemView);

        this.adapter = adapter;
        card = itemView;
    }
}
