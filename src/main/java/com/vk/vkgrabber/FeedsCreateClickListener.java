package com.vk.vkgrabber;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Opens FeedsCreate in edit mode for the feed named by tag; the result comes back under
 * pendingIndex.
 */
final class FeedsCreateClickListener implements DialogInterface.OnClickListener {
    private String tag;
    private FeedsAdapter owner;

    FeedsCreateClickListener(FeedsAdapter ref, String feedId) {
        owner = ref;
        tag = feedId;
    }

    public final void onClick(DialogInterface dialog, int which) {
        owner.sources.startActivityForResult(new Intent(owner.activity, FeedsCreate.class).putExtra(FeedsCreate.modeKey, FeedsCreate.editModeValue).putExtra(FeedsCreate.feedsNameKey, tag), FeedsFragment.pendingIndex);
    }
}
