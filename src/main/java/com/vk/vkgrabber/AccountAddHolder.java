/*
 * Holds one account row's views, found once by resource id so later binds reuse them instead of
 * searching the item view again.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AccountAddHolder extends RecyclerView.ViewHolder {
    private AccountAdapter adapter;
    LinearLayout layout;
    ImageView photo;
    TextView nameText;
    TextView linkText;
    ImageView removeIcon;

    AccountAddHolder(AccountAdapter accountAdapter, View itemView) {
        super(itemView);

        adapter = accountAdapter;

        layout = (LinearLayout) itemView.findViewById(R.id.ll_accountAddItem);
        photo = (ImageView) itemView.findViewById(R.id.iv_accountAddPhoto);
        nameText = (TextView) itemView.findViewById(R.id.tv_accountAddName);
        linkText = (TextView) itemView.findViewById(R.id.tv_accountAddLink);
        removeIcon = (ImageView) itemView.findViewById(R.id.iv_accountAddRemove);

        // Only the photo and the remove icon get a listener. Both go to the same AccountAdapter,
        // which receives the clicked View and must tell the two apart itself.
        photo.setOnClickListener(adapter);
        removeIcon.setOnClickListener(adapter);
    }
}
