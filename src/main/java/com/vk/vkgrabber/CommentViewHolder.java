package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holder for one comment row. The author's photo sends clicks to the adapter, which opens the
 * author's page.
 */
final class CommentViewHolder extends RecyclerView.ViewHolder {
    private CommentsAdapter adapter;
    ImageView photoView;
    ImageView onlineView;
    TextView nameView;
    TextView dateView;
    TextView bodyView;

    CommentViewHolder(CommentsAdapter listener, View itemView) {
        super(itemView);

        adapter = listener;

        photoView = (ImageView) itemView.findViewById(R.id.iv_commentPhoto);
        onlineView = (ImageView) itemView.findViewById(R.id.iv_commentOnline);
        nameView = (TextView) itemView.findViewById(R.id.tv_commentName);
        dateView = (TextView) itemView.findViewById(R.id.tv_commentDate);
        bodyView = (TextView) itemView.findViewById(R.id.tv_commentText);

        photoView.setOnClickListener(adapter);
    }
}
