/*
 * Looks up the name, count and clickable layout of one feed row once per holder. The layout gets
 * the adapter as its click listener, and the adapter tells rows apart by the feed name it stores
 * in that layout's tag.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ManagerPostponedFeedsHolder extends RecyclerView.ViewHolder {

    private ManagerPostponedFeedsAdapter adapter;

    TextView    countView;

    LinearLayout    itemLayout;
    TextView        nameView;

    ManagerPostponedFeedsHolder(ManagerPostponedFeedsAdapter adapter, View itemView) {
        super(itemView);

        this.adapter = adapter;
        itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_managerPostponedDialogFeedsItem);
        nameView = (TextView) itemView.findViewById(R.id.tv_managerPostponedDialogFeedsName);
        countView = (TextView) itemView.findViewById(R.id.tv_managerPostponedDialogFeedsGroupCount);

        itemLayout.setOnClickListener(adapter);
    }
}
