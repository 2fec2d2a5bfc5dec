/*
 * Fires 1.5 s after its last start, clears the group list and either starts a new search or shows
 * the selected groups again.
 */
package com.vk.vkgrabber;

import android.os.CountDownTimer;

final class SearchDebounceTimer extends CountDownTimer {

    private FeedsCreate activity;

    SearchDebounceTimer(FeedsCreate activity, long millis, long step) {
        // The passed durations are ignored: it always runs 1500 ms with 500 ms ticks.
        super(1500, 500);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // Clearing first makes new results replace the old list rather than append to it.
        activity.groupItems.clear();
        if (!activity.searchInput.getText().toString().replaceAll("\\s", "").isEmpty()) {
            new GroupSearchRequest(activity);
        } else if(activity.selectedGroups.isEmpty()) {
            new GroupSearchRequest(activity);
        } else {
            // Blank query: show the already selected groups again
            activity.groupItems.addAll(activity.selectedGroups);
        }
        // The adapter is notified at once, so the cleared or restored list shows while a request
        // is still running.
        activity.recyclerView.getAdapter().notifyDataSetChanged();
    }
}
