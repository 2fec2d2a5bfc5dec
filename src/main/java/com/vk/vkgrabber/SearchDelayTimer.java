/*
 * Runs a search once typing pauses. restart() cancels and restarts the countdown on each edit.
 * onFinish then either starts a SearchRequest, clears the results for an empty field, or shows a
 * toast for a query that is too short.
 */
package com.vk.vkgrabber;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Toast;

/**
 * Задержка между вводом поискового запроса и запросом к API.
 */
final class SearchDelayTimer extends CountDownTimer {
    private Search search;

    SearchDelayTimer(Search activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        search = activity;
    }

    final void restart() {
        cancel();
        start();
    }

    @Override
    public final void onTick(long millisUntilFinished) {}

    @Override
    public final void onFinish() {
        // Whitespace is removed before measuring, so "a b c" counts as 3 and searches, while "ab"
        // or spaces alone show the toast. Raising searchId before the new request makes replies to
        // earlier requests be ignored.
        if (search.searchField.getText().toString().replaceAll("\\s", "").length() > 2) {
            search.resultsList.setVisibility(View.GONE);
            search.results.clear();
            search.resultsList.getLayoutManager().scrollToPosition(0);
            search.resultsList.getAdapter().notifyDataSetChanged();
            search.searchId++;
            new SearchRequest(search);
        } else {
            if (search.searchField.getText().toString().isEmpty()) {
                search.resultsList.setVisibility(View.GONE);
                search.searchProgress.setVisibility(View.GONE);
                search.searchId++;
                search.results.clear();
                search.resultsList.getLayoutManager().scrollToPosition(0);
                search.resultsList.getAdapter().notifyDataSetChanged();
            } else {
                Toast toast = Toast.makeText(search, R.string.et_searchErr, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
}
