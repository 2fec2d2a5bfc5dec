/*
 * Restarts a 1500 ms SearchDelayTimer after every edit, including edits that empty the field, so
 * SearchDelayTimer decides what to do only once typing stops.
 */
package com.vk.vkgrabber;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Наблюдатель текстового поля.
 */
final class SearchTextWatcher implements TextWatcher {
    private Search search;
    private SearchDelayTimer timer;

    SearchTextWatcher(Search activity) {
        search = activity;
        // 500 ms is the tick interval; onTick is empty, so it has no effect.
        timer = new SearchDelayTimer(search, 1500, 500);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public final void afterTextChanged(Editable s) {
        timer.restart();
    }
}
