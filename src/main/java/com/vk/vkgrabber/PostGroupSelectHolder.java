/*
 * Caches the card and photo of one group row. The card gets the adapter as its click listener, and
 * the adapter knows which group was tapped from the id that binding puts in the card's tag.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

final class PostGroupSelectHolder extends RecyclerView.ViewHolder {

    private PostGroupSelectAdapter adapter;

    CardView cardView;
    ImageView imageView;

    PostGroupSelectHolder(PostGroupSelectAdapter adapter, View itemView) {
        super(itemView);

        this.adapter = adapter;
        cardView = (CardView) itemView.findViewById(R.id.cv_postGroupSelect);
        imageView = (ImageView) itemView.findViewById(R.id.iv_postGroupSelect);

        cardView.setOnClickListener(adapter);
    }
}
