/*
 * Holds one multi-page grab for a Sources screen. Constructing it sets the filter error flag in
 * preferences and at once sends the first wall request at offset 0.
 */
package com.vk.vkgrabber;

import java.util.ArrayList;

final class GrabState {
    final Sources owner;
    int requestCount;
    int maxRequests;
    ArrayList posts;

    GrabState(Sources source) {
        owner = source;
        posts = new ArrayList();
        requestCount = 0;
        source.filterPrefs.edit().putBoolean(FilterPostDialog.keyFilterError, true).apply();
        maxRequests = source.filterPrefs.getInt(FilterPostDialog.keyFilterCountDay, 4);
        new WallLoadCallback(this);
    }
}
