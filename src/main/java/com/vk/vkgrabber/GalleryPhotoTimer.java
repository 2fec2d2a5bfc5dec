package com.vk.vkgrabber;

import android.os.CountDownTimer;

/**
 * Clears the photo's first-tap flag after one second; the constructor arguments for time are
 * ignored.
 */
final class GalleryPhotoTimer extends CountDownTimer {

    private GalleryPhoto photo;

    GalleryPhotoTimer(GalleryPhoto photo, long millis, long step) {
        super(1000, 1000);
        this.photo = photo;
    }

    @Override
    public void onTick(long timeRemaining) {
        
    }

    @Override
    public void onFinish() {
        photo.firstTapPending = false;
    }
}
