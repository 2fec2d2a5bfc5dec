/*
 * Asks Sources for more posts as the user nears the end of the list, but only while no load is
 * running and the post filter preference is the date mode. There are two triggers. One is a
 * downward scroll that leaves the last fully visible item exactly 11 from the end, such as
 * position 39 of 50. The other is the list coming to rest (state 0) with the last item fully
 * visible.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

final class ScrollLoadListener extends RecyclerView.OnScrollListener {
    private LinearLayoutManager layoutManager;
    private Sources sources;

    private ScrollLoadListener(Sources source) {
        super();
        // The list must already have a LinearLayoutManager when this is constructed.
        layoutManager = (LinearLayoutManager) source.sourcesList.getLayoutManager();
        sources = source;
    }

    public final void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
        if (layoutManager.getItemCount() - 11 == layoutManager.findLastCompletelyVisibleItemPosition() && dy > 0 && !sources.loading && sources.filterPrefs.getString(FilterPostDialog.keyFilterPost, FilterPostDialog.keyFilterPostDate).equals(FilterPostDialog.keyFilterPostDate)) {
            sources.loadPosts("more");
        }
    }

    public final void onScrollStateChanged(RecyclerView view, int state) {
        super.onScrollStateChanged(view, state);
        if (layoutManager.getItemCount() - 1 <= layoutManager.findLastCompletelyVisibleItemPosition() && state == 0 && !sources.loading && sources.filterPrefs.getString(FilterPostDialog.keyFilterPost, FilterPostDialog.keyFilterPostDate).equals(FilterPostDialog.keyFilterPostDate)) {
            sources.loadPosts("more");
        }
    }

    ScrollLoadListener(Sources source, byte b) {
        this(source);
    }
}
