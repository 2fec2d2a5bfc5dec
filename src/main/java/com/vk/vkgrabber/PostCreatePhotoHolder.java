/*
 * Holds the image and remove button of one photo attachment row. The remove button sends clicks to
 * the adapter, which finds the photo through the file path kept in the button's tag.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

final class PostCreatePhotoHolder extends RecyclerView.ViewHolder {

    private PostCreatePhotoAdapter adapter;

    ImageView photoView;
    ImageView removeButton;

    PostCreatePhotoHolder(PostCreatePhotoAdapter adapter, View itemView) {
        super(itemView);

        this.adapter = adapter;
        photoView = (ImageView) itemView.findViewById(R.id.iv_postCreateAttachPhoto);
        removeButton = (ImageView) itemView.findViewById(R.id.iv_postCreateAttachPhotoRemove);

        removeButton.setOnClickListener(adapter);
    }
}
