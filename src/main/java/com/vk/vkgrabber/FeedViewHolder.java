/*
 * Holds the views of one feed row in a RecyclerView list, looking them up once by id when the
 * holder is created.
 */
package com.vk.vkgrabber;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class FeedViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
    LinearLayout itemLayout;
    TextView nameText;
    TextView sourcesCountText;
    ImageView editImage;
    /**
     * The adapter itself receives the clicks on both the whole row and its edit icon.
     */
    private FeedsAdapter clickListener;

    FeedViewHolder(FeedsAdapter clickListener, View itemView) {
        super(itemView);
        this.clickListener = clickListener;
        this.itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_feedsItem);
        this.nameText = (TextView) itemView.findViewById(R.id.tv_feedsName);
        this.sourcesCountText = (TextView) itemView.findViewById(R.id.tv_feedsSourcesCount);
        this.editImage = (ImageView) itemView.findViewById(R.id.iv_feedsEdit);
        this.itemLayout.setOnClickListener(clickListener);
        this.editImage.setOnClickListener(clickListener);
    }

}
