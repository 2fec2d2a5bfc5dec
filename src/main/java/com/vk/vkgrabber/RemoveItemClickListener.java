/*
 * On the confirm button of a removal dialog, deletes one feed from the saved feed set and from the
 * adapter's list. Once the list is empty, the fragment reloads its feeds.
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Удаление ленты из списка после подтверждения в диалоге.
 */
final class RemoveItemClickListener implements DialogInterface.OnClickListener {
    private FeedsAdapter owner;
    private String key;

    RemoveItemClickListener(FeedsAdapter adapter, String feedName) {
        owner = adapter;
        key = feedName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = owner.fragment.prefs.edit();
        Set<String> feeds = owner.fragment.prefs.getStringSet(FeedsFragment.feedsKey, new HashSet<String>());
        // The set from getStringSet is copied before removal, because the platform does not allow
        // the returned instance to be modified. The feed's own key is dropped in the same edit.
        Set<String> newFeeds = new HashSet<>(feeds);
        newFeeds.remove(key);
        editor.remove(FeedsFragment.feedsKey).remove(key).putStringSet(FeedsFragment.feedsKey, newFeeds).apply();
        int position = 0;
        for (int i = 0; i < owner.items.size(); i++) {
            if (((String) ((HashMap) owner.items.get(i)).get(FeedsFragment.feedsNameKey)).equals(key)) {
                position = i;
                break;
            }
        }
        owner.items.remove(position);
        owner.notifyItemRemoved(position);
        if (owner.items.isEmpty()) {
            owner.fragment.loadFeeds();
        }
    }
}
