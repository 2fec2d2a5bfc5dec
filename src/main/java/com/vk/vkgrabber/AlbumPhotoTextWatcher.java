/*
 * Restarts one AlbumPhotoDelayTimer on every non-empty edit of the album-link field, so the title
 * lookup runs only after typing pauses.
 */
package com.vk.vkgrabber;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Наблюдатель окна ввода ссылки на альбом.
 */
final class AlbumPhotoTextWatcher implements TextWatcher {
    private AlbumPhotoDelayTimer timer;

    AlbumPhotoTextWatcher(SchedulerTask task, View view) {
        timer = new AlbumPhotoDelayTimer(1500, 500, task, view);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Calling cancel and then start resets the countdown. For example, with edits 1 s apart,
        // the request fires 1.5 s after the last one.
        if (!s.toString().isEmpty()) {
            timer.cancel();
            timer.start();
        }
    }
}
