package com.vk.vkgrabber;

import android.os.CountDownTimer;

/**
 * Clears the photo's long-press flag after one second; the constructor arguments for time are
 * ignored.
 */
final class GalleryPhotoTimer extends CountDownTimer {

    private GalleryPhoto photo;

    GalleryPhotoTimer(GalleryPhoto thisPhoto, long millis, long step) {
        super(1000, 1000);
        this.photo = thisPhoto;
    }

    @Override
    public void onTick(long timeRemaining) {
        
    }

    @Override
    public void onFinish() {
        photo.isLongPress = false;
    }
}
