/*
 * Counts down 1.5 seconds after its last start and then chooses, from the owner's search text,
 * between a video search, a reload of the account's videos and a warning toast.
 */
package com.vk.vkgrabber;

import android.os.CountDownTimer;
import android.widget.Toast;

final class VideoSearchDebounceTimer extends CountDownTimer {
    
    private VKGalleryVideo owner;
    
    VideoSearchDebounceTimer(VKGalleryVideo owner, long millisInFuture, long countDownInterval) {
        super(1500, 500);
        this.owner = owner;
    }
    
    @Override
    public final void onFinish() {
        // Example: "ab c" becomes "abc", length 3, so the list is cleared and searched; "  " is
        // not empty, so only the toast is shown.
        if (owner.searchText.getText().toString().replaceAll("\\s", "").length() > 2) {
            owner.videos.clear();
            owner.recyclerView.getAdapter().notifyDataSetChanged();
            new VideoSearchRequest(owner);
        } else if (owner.searchText.getText().toString().isEmpty()) {
            owner.videos.clear();
            owner.recyclerView.getAdapter().notifyDataSetChanged();
            new VideoListRequest(owner);
        } else {
            Toast.makeText(owner, R.string.galleryVKVideoFindErr, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public final void onTick(long millisUntilFinished) {
    }
}
