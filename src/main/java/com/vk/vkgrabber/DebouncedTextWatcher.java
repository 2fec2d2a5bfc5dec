/*
 * Restarts a countdown on every edit, so the search only fires once the text has stayed unchanged
 * for the timer's span.
 */
package com.vk.vkgrabber;

import android.text.Editable;
import android.text.TextWatcher;

final class DebouncedTextWatcher implements TextWatcher {

    private FeedsCreate activity;
    private SearchDebounceTimer debounceTimer;

    DebouncedTextWatcher(FeedsCreate activity) {
        this.activity = activity;
        // One timer is created and reused for every edit.
        debounceTimer = new SearchDebounceTimer(activity, 1500, 500);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Cancelling first drops the pending countdown, and start begins a fresh one. Typing five
        // characters quickly therefore triggers a single search.
        debounceTimer.cancel();
        debounceTimer.start();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
