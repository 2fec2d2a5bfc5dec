package com.vk.vkgrabber;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

/**
 * Holds one postponed-group row's card and image, and routes card clicks to the adapter, which
 * serves as the click listener.
 */
final class GroupViewHolder extends RecyclerView.ViewHolder {

    CardView cardView;
    ImageView imageView;
    private PostponedGroupAdapter clickListener;

    GroupViewHolder(PostponedGroupAdapter clickListener, View itemView) {
        super(itemView);
        this.clickListener = clickListener;
        // The layout must contain both ids; the casts assume a CardView and an ImageView.
        cardView = (CardView) itemView.findViewById(R.id.cv_postponedGroupSelect);
        imageView = (ImageView) itemView.findViewById(R.id.iv_postponedGroupSelect);
        // The listener is attached once when the holder is created, so rebinding a row keeps the
        // same handler.
        cardView.setOnClickListener(clickListener);
    }

}
