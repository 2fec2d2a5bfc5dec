/*
 * Caches the clickable layout, preview, name and size views of one watermark row. The layout
 * reports clicks to the adapter, which reads the row position from the layout's tag to find the
 * chosen mark.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class WtMarkHolder extends RecyclerView.ViewHolder {

    private WtMarkAdapter adapter;

    LinearLayout layout;
    TextView nameView;
    TextView sizeView;
    ImageView photoView;

    WtMarkHolder(WtMarkAdapter adapter, View itemView) {
        super(itemView);

        this.adapter = adapter;
        layout = (LinearLayout) itemView.findViewById(R.id.ll_wtMarkItem);
        photoView = (ImageView) itemView.findViewById(R.id.iv_wtMarkPhoto);
        nameView = (TextView) itemView.findViewById(R.id.tv_wtMarkName);
        sizeView = (TextView) itemView.findViewById(R.id.tv_wtMarkSize);

        layout.setOnClickListener(adapter);
    }
}
