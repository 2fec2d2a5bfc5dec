/*
 * Counts down 1.5 seconds and then decides, from the owner's search field, whether to search
 * documents, reload the full list or warn the user; the text watcher restarts it on every edit.
 */
package com.vk.vkgrabber;

import android.os.CountDownTimer;
import android.widget.Toast;

final class DocSearchDebounceTimer extends CountDownTimer {
    
    private VKGalleryDoc owner;
    
    DocSearchDebounceTimer(VKGalleryDoc owner, long millisInFuture, long countDownInterval) {
        super(1500, 500);
        this.owner = owner;
    }
    
    @Override
    public final void onFinish() {
        // Whitespace is stripped before counting, so " a b " gives "ab", length 2: that is too
        // short to search and is not empty, so a toast is shown.
        if (owner.searchField.getText().toString().replaceAll("\\s", "").length() > 2) {
            owner.docs.clear();
            owner.docList.getAdapter().notifyDataSetChanged();
            new DocSearchRequest(owner);
        } else if (owner.searchField.getText().toString().isEmpty()) {
            owner.docs.clear();
            owner.docList.getAdapter().notifyDataSetChanged();
            new DocListRequest(owner);
        } else {
            Toast.makeText(owner, R.string.galleryVKDocFindErr, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public final void onTick(long millisUntilFinished) {
    }
}
