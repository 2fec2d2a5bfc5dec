package com.vk.vkgrabber;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Opens FeedsCreate in edit mode for the feed named feedName; the result comes back under
 * pendingIndex.
 */
final class FeedsCreateClickListener implements DialogInterface.OnClickListener {
    private String feedName;
    private FeedsAdapter owner;

    FeedsCreateClickListener(FeedsAdapter adapter, String feedName) {
        owner = adapter;
        this.feedName = feedName;
    }

    public final void onClick(DialogInterface dialog, int which) {
        owner.fragment.startActivityForResult(new Intent(owner.activity, FeedsCreate.class).putExtra(FeedsCreate.modeKey, FeedsCreate.editModeValue).putExtra(FeedsCreate.feedsNameKey, feedName), FeedsFragment.pendingIndex);
    }
}
