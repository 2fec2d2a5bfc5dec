package com.vk.vkgrabber;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Loads the next page when the list nears its end, only while posts are sorted by date.
 */
final class ScrollLoadListener extends android.support.v7.widget.fa {
    private LinearLayoutManager layoutManager;
    private Sources sources;

    private ScrollLoadListener(Sources source) {
        super();
        layoutManager = (LinearLayoutManager) source.sourcesList.d();
        sources = source;
    }

    public final void a(RecyclerView view, int dx, int dy) {
        super.a(view, dx, dy);
        // Fires only when scrolling down with exactly 11 items left below the last fully visible
        // one.
        if (layoutManager.y() - 11 == layoutManager.k() && dy > 0 && !sources.loading && sources.filterPrefs.getString(FilterDialog.keyFilterPost, FilterDialog.keyFilterPostDate).equals(FilterDialog.keyFilterPostDate)) {
            sources.loadPosts("more");
        }
    }

    public final void a(RecyclerView view, int state) {
        super.a(view, state);
        // When scrolling stops at the last item this catches a load the exact-count check above
        // missed.
        if (layoutManager.y() - 1 <= layoutManager.k() && state == 0 && !sources.loading && sources.filterPrefs.getString(FilterDialog.keyFilterPost, FilterDialog.keyFilterPostDate).equals(FilterDialog.keyFilterPostDate)) {
            sources.loadPosts("more");
        }
    }

    ScrollLoadListener(Sources source, byte b) {
        this(source);
    }
}
