/*
 * Caches the title text and remove button of one audio attachment row. The remove button's
 * listener is the adapter, which reads the audio id that binding puts in the button's tag.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class PostCreateAudioHolder extends RecyclerView.ViewHolder {

    private PostCreateAudioAdapter adapter;

    TextView titleView;
    ImageView removeButton;

    PostCreateAudioHolder(PostCreateAudioAdapter adapter, View itemView) {
        super(itemView);

        this.adapter = adapter;
        titleView = (TextView) itemView.findViewById(R.id.tv_galleryVKAudioTitle);
        removeButton = (ImageView) itemView.findViewById(R.id.iv_galleryVKAudioRemove);

        removeButton.setOnClickListener(adapter);
    }
}
