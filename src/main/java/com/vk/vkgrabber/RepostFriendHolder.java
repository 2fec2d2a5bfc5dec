/*
 * Caches the views of one friend row, each found once by id, with a single name line. Clicks on
 * the layout and the photo are wired to RepostFriendsAdapter.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class RepostFriendHolder extends RecyclerView.ViewHolder {
    private RepostFriendsAdapter adapter;
    LinearLayout layout;
    ImageView photo;
    ImageView onlineIcon;
    TextView nameText;
    CheckBox checkBox;

    RepostFriendHolder(RepostFriendsAdapter listener, View itemView) {
        super(itemView);

        adapter = listener;

        layout = (LinearLayout) itemView.findViewById(R.id.ll_repostFriend);
        photo = (ImageView) itemView.findViewById(R.id.iv_repostFriendPhoto);
        onlineIcon = (ImageView) itemView.findViewById(R.id.iv_repostFriendOnline);
        nameText = (TextView) itemView.findViewById(R.id.tv_repostFriendName);
        checkBox = (CheckBox) itemView.findViewById(R.id.cb_repostFriendChoice);

        layout.setOnClickListener(adapter);
        photo.setOnClickListener(adapter);
        // A null key listener leaves the checkbox not clickable, so a tap on it is handled by the
        // row layout's listener instead.
        checkBox.setKeyListener(null);
    }
}
