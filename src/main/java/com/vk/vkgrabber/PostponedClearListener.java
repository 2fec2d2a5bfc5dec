/*
 * Dialog button handler that drops the stored table for the current account and owner. It then
 * empties the screen's item list before notifying the adapter, so the adapter sees the new count,
 * and updates the title.
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;

import com.vk.api.AccountPrefs;

final class PostponedClearListener implements DialogInterface.OnClickListener {
    private PostponedStack stack;

    PostponedClearListener(PostponedStack stack){
        this.stack = stack;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        new AccountStore(stack).dropGroupTable(AccountPrefs.getAccountId(stack), stack.ownerId);
        stack.items.clear();
        stack.list.getAdapter().notifyDataSetChanged();
        stack.refreshTitle();
    }
}
