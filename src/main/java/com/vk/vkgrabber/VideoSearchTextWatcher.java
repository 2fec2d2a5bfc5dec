/*
 * Debounces edits to the video search field: each finished edit cancels and restarts one
 * VideoSearchDebounceTimer, so a burst of typing leads to a single search.
 */
package com.vk.vkgrabber;

import android.text.Editable;
import android.text.TextWatcher;

final class VideoSearchTextWatcher implements TextWatcher {
    
    /**
     * Created once in the constructor, so cancel stops the countdown that the previous edit
     * started.
     */
    private VideoSearchDebounceTimer debounceTimer;
    private VKGalleryVideo owner;
    
    VideoSearchTextWatcher(VKGalleryVideo owner) {
        this.owner = owner;
        this.debounceTimer = new VideoSearchDebounceTimer(owner, 1500, 500);
    }
    
    // Restarts the timer so the search runs only after typing pauses
    @Override
    public final void afterTextChanged(Editable str) {
        this.debounceTimer.cancel();
        this.debounceTimer.start();
    }
    
    @Override
    public final void beforeTextChanged(CharSequence seq, int start, int count, int after) {
    }
    
    @Override
    public final void onTextChanged(CharSequence seq, int start, int before, int count) {
    }
}
