/*
 * Holds the views of one document preview row; the adapter fills the package-private fields when
 * binding. The frame, not the image, takes the clicks and sends them to the adapter, which reads
 * the position tag set during binding.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class DocPreviewHolder extends RecyclerView.ViewHolder {
    private DocPreviewAdapter2 adapter;
    FrameLayout frame;
    ImageView preview;

    TextView sizeText;

    DocPreviewHolder(DocPreviewAdapter2 adapter, View view){
        super(view);
        this.adapter = adapter;
        frame = (FrameLayout) view.findViewById(R.id.fl_attachDocPreviewPhoto);
        preview = (ImageView) view.findViewById(R.id.iv_attachDocPreviewPhoto);

        sizeText = (TextView) view.findViewById(R.id.tv_attachDocPreviewPhoto);
        frame.setOnClickListener(adapter);
    }
}
