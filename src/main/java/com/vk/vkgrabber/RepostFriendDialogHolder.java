/*
 * Holds the views of one friend row in the dialog list, each found once by id. Clicks on the row
 * layout and on the photo go to RepostFriendsDialogAdapter.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class RepostFriendDialogHolder extends RecyclerView.ViewHolder {
    private RepostFriendsDialogAdapter adapter;
    LinearLayout layout;
    ImageView photo;
    ImageView onlineIcon;
    TextView titleText;
    TextView bodyText;
    CheckBox checkBox;

    RepostFriendDialogHolder(RepostFriendsDialogAdapter listener, View itemView) {
        super(itemView);

        adapter = listener;

        layout = (LinearLayout) itemView.findViewById(R.id.ll_repostFriendDialog);
        photo = (ImageView) itemView.findViewById(R.id.iv_repostFriendDialogPhoto);
        onlineIcon = (ImageView) itemView.findViewById(R.id.iv_repostFriendDialogOnline);
        titleText = (TextView) itemView.findViewById(R.id.tv_repostFriendDialogTitle);
        bodyText = (TextView) itemView.findViewById(R.id.tv_repostFriendDialogBody);
        checkBox = (CheckBox) itemView.findViewById(R.id.cb_repostFriendDialogChoice);

        layout.setOnClickListener(adapter);
        photo.setOnClickListener(adapter);
        // Passing null clears the checkbox's clickable setting in TextView, so taps fall through
        // to the row layout. The row's click handler then toggles the box and the selection
        // together.
        checkBox.setKeyListener(null);
    }
}
